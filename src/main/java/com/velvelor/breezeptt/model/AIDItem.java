package com.velvelor.breezeptt.model;

/**
 * Pairs a board name with an article AID; both fields are mutable and neither is checked for null.
 */
public class AIDItem {
  String boardName;
  String AID;

  public AIDItem(String boardName, String AID) {
    this.boardName = boardName;
    this.AID = AID;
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
   * Getter for property 'boardName'.
   *
   * @return Value for property 'boardName'.
   */
  public String getBoardName() {
    return boardName;
  }

  /**
   * Setter for property 'AID'.
   *
   * @param AID Value to set for property 'AID'.
   */
  public void setAID(String AID) {
    this.AID = AID;
  }

  /**
   * Setter for property 'boardName'.
   *
   * @param boardName Value to set for property 'boardName'.
   */
  public void setBoardName(String boardName) {
    this.boardName = boardName;
  }

  /**
   * Joins board and AID with a colon, e.g. board "Test" and AID "1A2B" give "Test:1A2B".
   */
  @Override
  public String toString() {
    return this.boardName + ":" + this.AID;
  }
}
