/*
 * Process-wide holder of favorite boards, matched by name without regard to case. The list lives
 * in memory, while the "favorites changed" flag is kept in AppPreferences. Creation, clear and
 * notifyFavotiteChange set that flag, setBoardsComplete clears it and isFavoriteChanged reads it,
 * so callers reload when it is true and then call setBoardsComplete.
 */
package com.velvelor.breezeptt.model;

import com.velvelor.breezeptt.storage.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class FavoriteBoardManager {

  ArrayList<PTTBoard> mBoardList;
  private static FavoriteBoardManager sInstance;

  private FavoriteBoardManager() {
    mBoardList = new ArrayList<>();
    // Mark favorites as changed so they are loaded again.
    AppPreferences.getInstance().setFavoriteChanged(true);
  }

  /**
   * Lazily creates the single instance on first call; creating it also sets the changed flag.
   */
  public static FavoriteBoardManager getInst() {
    if(sInstance == null) {
      sInstance = new FavoriteBoardManager();
    }
    return sInstance;
  }

  /**
   * A duplicate name in any case is ignored, so "Test" is not added while "TEST" is present; the
   * changed flag is left alone.
   */
  public void addBoard(PTTBoard board) {
    for (PTTBoard b : mBoardList) {
      if(b.getName().equalsIgnoreCase(board.getName())) {
        return;
      }
    }
    mBoardList.add(board);
  }

  /**
   * Replaces the list reference as given, without removing duplicates.
   */
  public void setBoardList(ArrayList<PTTBoard> list) {
    mBoardList = list;
  }

  public List<PTTBoard>getBoardList() {
    return mBoardList;
  }

  public void removeBoard(String boardName) {
    for (PTTBoard board:
      mBoardList) {
      if(board.getName().equalsIgnoreCase(boardName)) {
        // Break right after the removal, because continuing the for-each loop would throw
        // ConcurrentModificationException.
        mBoardList.remove(board);
        break;
      }
    }
  }

  public void clear() {
    mBoardList.clear();
    AppPreferences.getInstance().setFavoriteChanged(true);
  }

  public PTTBoard getFavoriteBoard(String name) {
    for (PTTBoard board:mBoardList) {
      if(board.getName().equalsIgnoreCase(name)) {
        return board;
      }
    }
    return null;
  }

  /**
   * Copies only the hasNewArticles flag onto the stored board of the same name.
   */
  public void updateBoardNewFlag(PTTBoard updatedBoard) {
    for (PTTBoard board:mBoardList) {
      if(board.getName().equalsIgnoreCase(updatedBoard.getName())) {
        board.setHasNewArticles(updatedBoard.isHasNewArticles());
        break;
      }
    }
  }

  public boolean isBoardFavorite(String boardName) {
    for (PTTBoard board:
      mBoardList) {
      if(board.getName().equalsIgnoreCase(boardName)) {
        return true;
      }
    }
    return false;
  }

  public boolean isFavoriteChanged() {
    boolean changed = AppPreferences.getInstance().isFavoriteChanged();
    return changed;
  }

  public void setBoardsComplete() {
    AppPreferences.getInstance().setFavoriteChanged(false);
  }

  public void notifyFavotiteChange() {
    AppPreferences.getInstance().setFavoriteChanged(true);
  }



}
