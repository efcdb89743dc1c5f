/*
 * Wraps one PushComment with flags for selected, sent and hidden state plus a nesting level;
 * count() returns the fixed value 3.
 */
package com.velvelor.breezeptt.articleView.items;

import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.model.PushComment;

/**
 * CommentItem — a single push comment; equal when the wrapped comments are equal.
 */
public class CommentItem extends ArticleCounter {

  public PushComment comment;

  public boolean selected = false;

  public boolean sent = false;

  public boolean hidden = false;

  public int level = 0;

  public CommentItem(PushComment comment) {
    this.comment = comment;
  }

  @Override
  public boolean equals(Object v) {
    if (!(v instanceof CommentItem))
      return false;

    PushComment info = ((CommentItem) v).comment;
    // A null comment on either side makes the result false, so an item wrapping null is not even
    // equal to itself.
    if (info != null && this.comment != null) {
      return this.comment.equals(info);
    }

    return false;
  }

  @Override
  public int count() {
    return 3;
  }
}
