/*
 * Shows the user's favorite boards as a home card and loads them through the shared command queue.
 * refresh queues three commands in the HOME group and starts the queue: an EmptyHolderCommand
 * tagged "FavoritesCard", a LeaveCommand and a ListNavigationCommand. The last one's listener
 * takes partial and final board lists, pushes them into the card's adapter and puts a copy into
 * FavoriteBoardManager. Only a final result sets loaded, and once loaded is set, later refresh
 * calls return at once.
 */
package com.velvelor.breezeptt.home;

import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.EmptyHolderCommand;
import com.velvelor.breezeptt.command.LeaveCommand;
import com.velvelor.breezeptt.command.ListNavigationCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.event.ValueHolder;
import com.velvelor.breezeptt.model.FavoriteBoardManager;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class FavoritesCard extends BoardsCard {
  public static String favoritesKey = "favorites";

  /**
   * Set only in onCompleted. A refresh after partial results alone runs the whole command sequence
   * again.
   */
  boolean loaded = false;
  public FavoritesCard(HomeFragment fragment) {
    super(fragment, "我的最愛>");
  }

  @Override
  public CardType getType() {
    return CardType.CARD_FAVORITES;
  }

  @Override
  public String getKey() {
    return FavoritesCard.favoritesKey;
  }

  @Override
  public void refresh() {
    if (loaded) {
      return;
    }

    showLoading();
    LeaveCommand leaveCommand = new LeaveCommand();
    PttCommand command = new ListNavigationCommand();
    command.setListener(new PttCommand.CommandListener() {
      @Override
      public void onCompleted(Object result) {
        loaded = true;
        // The board list is stored even when no view is bound. In that case the adapter and
        // FavoriteBoardManager are not updated, and setBoardsComplete is not called.
        boards = (ArrayList)result;
        if (cardHolder != null && cardHolder.adapter != null) {
          cardHolder.adapter.setBoards(boards);
          // ArrayList.clone is a shallow copy, so the manager gets a list object separate from the
          // one given to the adapter.
          FavoriteBoardManager.getInst().setBoardList((ArrayList) boards.clone());
          FavoriteBoardManager.getInst().setBoardsComplete();
          cardHolder.adapter.notifyDataSetChanged();
        }
        hideLoading();
      }

      @Override
      public void onPartial(Object result) {
        // A partial result updates the same targets as a final one but does not set loaded or call
        // setBoardsComplete.
        boards = (ArrayList)result;
        if (cardHolder != null && cardHolder.adapter != null) {
          cardHolder.adapter.setBoards(boards);
          FavoriteBoardManager.getInst().setBoardList((ArrayList) boards.clone());
          cardHolder.adapter.notifyDataSetChanged();
        }
        hideLoading();
      }
    });
    // All three commands go into the HOME group, which HomeFragment.onPause aborts when the
    // fragment pauses.
    CommandQueue.getInstance().enqueueInGroup(new EmptyHolderCommand("FavoritesCard"), PttCommand.CommandGroup.HOME);
    CommandQueue.getInstance().enqueueInGroup(leaveCommand, PttCommand.CommandGroup.HOME);
    CommandQueue.getInstance().enqueueInGroup(command, PttCommand.CommandGroup.HOME);
    CommandQueue.getInstance().process();
  }

  @Override
  public void onTitleClick() {
    EventBus.getDefault().post(new ValueHolder(1));
  }

  @Override
  public String getTitle() {
    return "我的最愛";
  }
}
