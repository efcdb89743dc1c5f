/*
 * Identifies an article on a board by whichever locators are known: article number, AID, search
 * criteria, an essenceSequence list or a URL. The setters for AID, number, criteria and URL store
 * the value and then fire the update callback. That callback defaults to a no-op, so setting
 * fields before any listener is registered does nothing extra. equals treats locators left unset
 * on the receiver as wildcards, so a partly filled identifier can match a fuller one. Copies made
 * by the copy constructor or clone get their own searchCriteria but share the essence list.
 */
package com.velvelor.breezeptt.model;

import android.text.TextUtils;

import java.util.List;

public class ArticleIdentifier {

  /**
   * Callback run by setAID, setArticleNumber, setSearchCriteria and setArticleURL after each
   * change; setMatchingRequirement does not call it.
   */
  public interface OnUpdateListener {
    public void onUpdate();
  }

  /**
   * Default no-op listener lets the setters call it unconditionally; setOnUpdateListener must be
   * given a non-null listener, or those setters will throw.
   */
  OnUpdateListener onUpdateListener = new OnUpdateListener() {
    @Override
    public void onUpdate() {

    }
  } ;

  private String boardName;
  private int articleNumber;
  private String AID;
  private String articleURL;
  private SearchCriteria searchCriteria;

  /**
   * When set on the receiver, equals compares it with List.equals, so both elements and their
   * order must match.
   */
  private List<Integer> essenceSequence;

  /**
   * Optional author/title/date fields a caller can attach; it takes no part in equals, toString or
   * the copy constructor.
   */
  MatchingRequirement matchingRequirement;

  /**
   * Mutable set of three strings; any of them may stay null, as the no-argument constructor leaves
   * all three unset.
   */
  public static class MatchingRequirement {

    String matchingAuthor;
    String matchingDate;

    public String getMatchingTitle() {
      return matchingTitle;
    }

    public void setMatchingTitle(String matchingTitle) {
      this.matchingTitle = matchingTitle;
    }

    String matchingTitle;

    public MatchingRequirement() {
    }

    public String getMatchingAuthor() {
      return matchingAuthor;
    }

    public String getMatchingDate() {
      return matchingDate;
    }

    public void setMatchingAuthor(String matchingAuthor) {
      this.matchingAuthor = matchingAuthor;
    }

    public void setMatchingDate(String matchingDate) {
      this.matchingDate = matchingDate;
    }

    /**
     * Argument order is author, title, date, which differs from the order the fields are declared
     * in.
     */
    public MatchingRequirement(String matchingAuthor, String matchingTitle,  String matchingDate) {
      this.matchingAuthor = matchingAuthor;
      this.matchingDate = matchingDate;
      this.matchingTitle = matchingTitle;
    }

  }



  /**
   * Number starts at 0, which equals reads as "no number", so only board and AID are compared for
   * this form.
   */
  public ArticleIdentifier(String boardName, String AID) {
    this.boardName = boardName;
    this.AID = AID;
    this.articleNumber = 0;
  }

  @Override
  public boolean equals(Object obj) {
    // Also returns false for null, since instanceof is false for null.
    if(! (obj instanceof ArticleIdentifier)) {
      return false;
    }
    // Board names must match exactly, case included, and this.boardName must be non-null. Later
    // locators are compared only when set on this object: this = ("Test", 0, "") against to =
    // ("Test", 42, "#1xyz") is equal, while the reverse call compares 42 with 0 and returns false.
    ArticleIdentifier to = (ArticleIdentifier)obj;
    // Check board
    if(!this.boardName.equals(to.boardName)) {
      return false;
    }
    // Check number
    if(this.articleNumber != 0) {
      if(this.articleNumber != to.articleNumber) {
        return false;
      }
    }

    // Check Aid
    if(!TextUtils.isEmpty(this.AID)) {
      // AID only counts when non-empty here; TextUtils.isEmpty treats null and "" alike.
      if(!this.AID.equals(to.AID)) {
        return false;
      }
    }
    // Check SearchCriteria
    if(this.searchCriteria != null) {
      if(!this.searchCriteria.equals(to.searchCriteria)) {
        return false;
      }
    }
    // Check EssenceSequence
    if(this.essenceSequence != null) {
      if(!this.essenceSequence.equals(to.essenceSequence)) {
        return false;
      }
    }
    // Every locator set on this object matched; articleURL and matchingRequirement are never
    // compared.
    return true;
  }

  /**
   * Getter for property 'AID'.
   *
   * @return Value for property 'AID'.
   */
  public String getAID() {
    return AID;
  }

  /**
   * Getter for property 'articleNumber'.
   *
   * @return Value for property 'articleNumber'.
   */
  public int getArticleNumber() {
    return articleNumber;
  }

  /**
   * Getter for property 'boardName'.
   *
   * @return Value for property 'boardName'.
   */
  public String getBoardName() {
    return boardName;
  }

  /**
   * Getter for property 'searchCriteria'.
   *
   * @return Value for property 'searchCriteria'.
   */
  public SearchCriteria getSearchCriteria() {
    return searchCriteria;
  }

  /**
   * Setter for property 'AID'.
   *
   * @param AID Value to set for property 'AID'.
   */
  public void setAID(String AID) {
    this.AID = AID;
    // Notify only after the field is stored, so the listener reads the new value.
    onUpdateListener.onUpdate();
  }

  /**
   * Setter for property 'articleNumber'.
   *
   * @param articleNumber Value to set for property 'articleNumber'.
   */
  public void setArticleNumber(int articleNumber) {
    this.articleNumber = articleNumber;
    onUpdateListener.onUpdate();
  }

  /**
   * Setter for property 'searchCriteria'.
   *
   * @param searchCriteria Value to set for property 'searchCriteria'.
   */
  public void setSearchCriteria(SearchCriteria searchCriteria) {
    this.searchCriteria = searchCriteria;
    onUpdateListener.onUpdate();
  }

  /**
   * False both for null (left by the essence constructor) and for "" (set by the number-based
   * constructors).
   */
  public boolean hasAID() {
    return !TextUtils.isEmpty(this.AID);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("ArticleID: ");
    // For board "Test", number 12, AID "#1abc" and no criteria this yields "ArticleID: Test 12
    // #1abc no searchCriteria".
    sb.append(this.boardName).append(" ").append(this.articleNumber).append(" ").append(this.AID).append(" ");
    sb.append(this.searchCriteria == null ? "no searchCriteria" : this.searchCriteria);
    return sb.toString();
  }

  public ArticleIdentifier(ArticleIdentifier source) {
    this.boardName = source.boardName;
    this.articleNumber = source.articleNumber;
    this.AID = source.AID;
    // searchCriteria is cloned so edits on the copy do not reach the source, but essenceSequence
    // is the same list object; the listener and matchingRequirement are not copied, so the copy
    // starts with the no-op listener and a null requirement.
    this.searchCriteria = (source.searchCriteria == null) ? null : source.searchCriteria.clone();
    this.essenceSequence = source.essenceSequence;
    this.articleURL = source.articleURL;
  }

  @Override
  public ArticleIdentifier clone() {
    return new ArticleIdentifier(this);
  }

  /**
   * The articleName parameter is stored as the article number.
   */
  public ArticleIdentifier(String boardName, int articleName, String AID) {
    this.boardName = boardName;
    this.articleNumber = articleName;
    this.AID = AID;
  }

  /**
   * AID "" marks this identifier as number-based, so hasAID returns false.
   */
  public ArticleIdentifier(String boardName, int articleNumber) {
    this.boardName = boardName;
    this.articleNumber = articleNumber;
    this.AID = "";
  }

  public ArticleIdentifier(String boardName, SearchCriteria searchCriteria, int articleNumber) {
    this.boardName = boardName;
    this.articleNumber = articleNumber;
    this.AID = "";
    this.searchCriteria = searchCriteria;
  }

  /**
   * Leaves articleNumber 0 and AID null, so equals on this instance checks only board and the
   * sequence.
   */
  public ArticleIdentifier(String boardName, List<Integer> essenceSequence) {
    this.boardName = boardName;
    this.essenceSequence = essenceSequence;
  }

  public List<Integer> getEssenceSequence() {
    return this.essenceSequence;
  }

  public void setOnUpdateListener(OnUpdateListener listener) {
    this.onUpdateListener = listener;
  }

  public String getArticleURL() {
    return articleURL;
  }

  public void setArticleURL(String articleURL) {
    this.articleURL = articleURL;
    this.onUpdateListener.onUpdate();
  }

  public ArticleIdentifier.MatchingRequirement getMatchingRequirement() {
    return this.matchingRequirement;
  }

  public void setMatchingRequirement(ArticleIdentifier.MatchingRequirement matchingRequirement) {
    this.matchingRequirement = matchingRequirement;
  }

}
