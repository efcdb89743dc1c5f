/*
 * Holds the state of an inline push composer: the target article, subject, author, body, push mode
 * and content kind, plus a list of PushEntry lines that each carry text, a SendState and a count.
 * The constructor clones the article ID and listens on the source so later AID changes reach the
 * clone. A host sets a PushCallback and calls requestSend, which fires onSend once until reset. It
 * then moves entries through markAllSending, setEntryState and clearSending while reading
 * countFilledEntries and countSending. Construction and reset both leave one empty EDITING line.
 */
package com.velvelor.breezeptt.articleView.items;

import android.text.TextUtils;

import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.command.PushCommand;
import com.velvelor.breezeptt.command.ReplyWaitAction;
import com.velvelor.breezeptt.model.ArticleIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * PushInput — inline push/comment composer.
 *
 * <p>Holds the entries to be sent together with their send state.</p>
 */
public class PushInput extends ArticleCounter {

  /** Send state of a single entry. */
  public enum SendState {
    /**
     * SENDING and WAITING_TIMEOUT are both treated as in flight: countSending counts them and
     * clearSending returns them to EDITING.
     */
    EDITING, SENDING, WAITING_TIMEOUT, FAILED, SENT
  }

  /** Send, retry and cancel callbacks. */
  public interface PushCallback {
    void onSend();

    void onRetry();

    void onCancel();
  }

  /** One line of the push composer. */
  public static class PushEntry {
    public String text;
    public SendState state;
    /**
     * Per-entry number written by setEntryCount and read by getEntryCount; nothing else in this
     * class uses it.
     */
    public int count;

    public PushEntry(String initialText) {
      this.text = initialText;
      this.state = SendState.EDITING;
      this.count = 0;
    }

    public void setText(String v) {
      this.text = v;
    }
  }

  /** Copy of the article ID; its AID follows updates of the source identifier. */
  ArticleIdentifier articleId;

  String subject;

  String author;

  String body;

  ReplyWaitAction.ReplyInfo sender;

  PttCommand.CommandGroup contentKind = PttCommand.CommandGroup.ARTICLE;

  PushCommand.PushKind pushMode = PushCommand.PushKind.PUSH;

  boolean loading = false;
  boolean failed = false;
  List<PushEntry> entries = new ArrayList<>();
  PushCallback listener;
  boolean requested = false;

  public PushInput(ArticleIdentifier articleID, String subject, String author, String body) {
    this.articleId = articleID.clone();
    // The lambda reads this.articleId when it runs, so after setArticleId swaps in a new clone,
    // AID updates of the constructor's source identifier are still copied into that new clone.
    articleID.setOnUpdateListener(() -> {
      this.articleId.setAID(articleID.getAID());
      syncArticleId();
    });
    syncArticleId();
    Logger.logVerbose("PUSH", "PushInputData articleID=" + articleID.toString());

    this.subject = subject;
    this.author = author;
    this.body = body;

    PushEntry e = new PushEntry("");
    entries.add(e);
  }

  private void syncArticleId() {
    // Once the copy has an AID, its search criteria becomes null and its article number 0; without
    // an AID both are left as they were.
    if (this.articleId.hasAID()) {
      this.articleId.setSearchCriteria(null);
      this.articleId.setArticleNumber(0);
    }
  }

  public ArticleIdentifier getArticleId() {
    return articleId;
  }

  public String getAuthor() {
    return author;
  }

  public PttCommand.CommandGroup getContentKind() {
    return contentKind;
  }

  public List<PushEntry> getEntries() {
    return entries;
  }

  public String getBody() {
    return body;
  }

  public int countFilledEntries() {
    int filledEntries = 0;
    for (int i = 0; i < entries.size(); i++) {
      // TextUtils.isEmpty treats null and "" alike, so texts "", "abc" and null count as 1.
      if (!TextUtils.isEmpty(entries.get(i).text)) {
        filledEntries++;
      }
    }
    return filledEntries;
  }

  public ReplyWaitAction.ReplyInfo getSender() {
    return sender;
  }

  public PushCommand.PushKind getPushMode() {
    return pushMode;
  }

  public int countSending() {
    int sendingCnt = 0;
    for (int i = 0; i < entries.size(); i++) {
      SendState s = entries.get(i).state;
      // Entries with a null state are skipped; states SENDING, FAILED and WAITING_TIMEOUT give 2.
      if (s != null
          && (s == SendState.SENDING || s == SendState.WAITING_TIMEOUT)) {
        sendingCnt++;
      }
    }

    Logger.logVerbose("PUSH", "getSendingCount= " + sendingCnt);

    return sendingCnt;
  }

  public String getSubject() {
    return subject;
  }

  public boolean isLoading() {
    return loading;
  }

  public boolean hasFailed() {
    return failed;
  }

  public void notifyCancel() {
    if (listener != null) {
      listener.onCancel();
    }
  }

  public void notifyRetry() {
    if (listener != null) {
      listener.onRetry();
    }
  }

  /**
   * onSend fires at most once until reset() clears requested.
   * With no listener set, requested stays false, so a later call can still fire.
   */
  public void requestSend() {
    if (listener != null && !requested) {
      requested = true;
      listener.onSend();
    }
  }

  /**
   * Leaves a single empty EDITING entry and clears failed and requested; loading is untouched.
   */
  public void reset() {
    entries.clear();
    PushEntry e = new PushEntry("");
    entries.add(e);
    failed = false;
    requested = false;
  }

  /**
   * Puts every entry still SENDING or WAITING_TIMEOUT back to EDITING, so countSending() drops to 0
   * and the unsent lines can be sent again.
   */
  public void clearSending() {
    for (PushEntry entry : entries) {
      if (entry.state == SendState.SENDING || entry.state == SendState.WAITING_TIMEOUT) {
        entry.state = SendState.EDITING;
      }
    }
  }

  /**
   * Every entry becomes SENDING, including empty lines and ones already SENT or FAILED.
   */
  public void markAllSending() {
    for (PushEntry entry : entries) {
      entry.state = SendState.SENDING;
    }
  }

  public void setArticleId(ArticleIdentifier articleID) {
    this.articleId = articleID.clone();
    syncArticleId();
    Logger.logVerbose("PUSH", "PushInputData setArticleID=" + articleID.toString());
  }

  public void setSender(ReplyWaitAction.ReplyInfo b) {
    sender = b;
  }

  public void setListener(PushCallback b) {
    listener = b;
  }

  public void setEntryTexts(List<String> texts) {
    for (int i = 0; i < texts.size(); i++) {
      String entryStr = texts.get(i);

      // Indexes already in the list keep their entry and only change its text, so state and count
      // carry over; extra texts append new EDITING entries with count 0.
      if (i >= entries.size()) {
        PushEntry pushEntry = new PushEntry(entryStr);
        entries.add(pushEntry);

      } else {

        PushEntry pushEntry = entries.get(i);
        pushEntry.setText(entryStr);
      }
    }

    // An empty texts list removes every entry, leaving none.
    if (entries.size() > texts.size()) {
      int originalEntriesSize = entries.size();
      // Removing at the fixed index texts.size() again and again drops the tail as it shifts down:
      // 5 entries and 2 texts remove index 2 three times, leaving 2.
      for (int i = texts.size(); i < originalEntriesSize; i++) {
        entries.remove(texts.size());
      }
    }
  }

  public void setFailed(boolean bool) {
    failed = bool;
  }

  public void setEntryState(int entryIndex, SendState state) {
    // Out-of-range indexes are ignored without error; setEntryCount does the same, but
    // getEntryCount has no check and throws IndexOutOfBoundsException for them.
    if (entryIndex < 0 || entryIndex >= entries.size())
      return;

    PushEntry e = entries.get(entryIndex);
    e.state = state;
  }

  public void setEntryCount(int entryIndex, int count) {
    if (entryIndex < 0 || entryIndex >= entries.size())
      return;

    PushEntry e = entries.get(entryIndex);
    e.count = count;
  }

  public int getEntryCount(int entryIndex) {
    PushEntry e = entries.get(entryIndex);
    return e.count;
  }

  public void setPushMode(PushCommand.PushKind pushMode) {
    this.pushMode = pushMode;
  }

  public void setLoading(boolean loading) {
    this.loading = loading;
  }

  public void setContentKind(PttCommand.CommandGroup contentKind) {
    this.contentKind = contentKind;
  }

  @Override
  public int count() {
    return 8;
  }
}
