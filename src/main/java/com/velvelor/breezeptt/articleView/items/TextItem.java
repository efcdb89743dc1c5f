package com.velvelor.breezeptt.articleView.items;

import android.text.SpannableStringBuilder;

import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.settings.AppPreferences;

/**
 * TextItem — styled text span.
 *
 * <p>The plain-text copy in {@link #plainText} backs {@link #equals(Object)}.</p>
 */
public class TextItem extends ArticleCounter {

  public SpannableStringBuilder text;
  public String plainText;

  /** Text size, read from the preferences when the class loads. */
  private static float textSize = AppPreferences.getInstance().getContentTextSize();

  public TextItem(SpannableStringBuilder text) {
    this.text = text;
    // Snapshot of the text. Edits to text do not affect equals until refreshPlainText runs.
    this.plainText = new String(text.toString());
  }

  public static void setTextSize(float v) {
    textSize = v;
  }

  public static float getTextSize() {
    return textSize;
  }

  public void refreshPlainText() {
    this.plainText = new String(text.toString());
  }

  @Override
  public boolean equals(Object info) {
    if (!(info instanceof TextItem)) {
      return false;
    }

    TextItem t = (TextItem) info;

    // Compares plain text only, so spans and styling are ignored.
    return t.plainText.equals(this.plainText);
  }

  @Override
  public int count() {
    return 1;
  }
}
