/*
 * Fills the top-boards card from the terminal session by queuing board-list commands in the HOME
 * command group. refresh() loads a first batch of 20 boards unless an earlier load has completed.
 * As rows are bound, onBoardBound() triggers a single follow-up load of the whole list. Partial
 * and completed results both replace boards and redraw the adapter, but only completion marks the
 * card as loaded.
 */
package com.velvelor.breezeptt.home;

import com.velvelor.breezeptt.command.BackCommand;
import com.velvelor.breezeptt.command.BoardListAction;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.EmptyHolderCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.event.ValueHolder;
import com.velvelor.breezeptt.model.PTTBoard;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class TopBoardCard extends BoardsCard {
    public static String TOP_BOARD_KEY = "topBoard";
    /**
     * Set only when a load completes; from then on refresh() skips further loads.
     */
    boolean loaded = false;
    /**
     * Ensures the full-list reload in onBoardBound() runs at most once.
     */
    boolean reloadedOnce = false;

    @Override
    public CardType getType() {
        return CardType.CARD_TOPBOARDS;
    }

    @Override
    public String getKey() {
        return TOP_BOARD_KEY;
    }

    @Override
    public void refresh() {
        if (loaded)
            return;
        showLoading();
        loadBoards(20);
    }

    @Override
    public void onTitleClick() {
        EventBus.getDefault().post(new ValueHolder(2));
    }

    /**
     * Queues an empty holder command, a back command and the board-list request, in that order,
     * then starts the queue. The listener stores each partial or final result in boards and
     * redraws the adapter if one exists.
     */
    private void loadBoards(int count) {
        CommandQueue cq = CommandQueue.getInstance();
        BackCommand back = new BackCommand();
        PttCommand cmd = new BoardListAction(count);
        cmd.setListener(new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object result) {
                loaded = true;
                boards = (ArrayList<PTTBoard>) result;
                // The holder or its adapter may not exist yet; the result is still stored in
                // boards.
                if (cardHolder != null && cardHolder.adapter != null) {
                    cardHolder.adapter.setBoards(boards);
                    cardHolder.adapter.notifyDataSetChanged();
                }
                hideLoading();
            }

            @Override
            public void onPartial(Object result) {
                boards = (ArrayList<PTTBoard>) result;
                if (cardHolder != null && cardHolder.adapter != null) {
                    cardHolder.adapter.setBoards(boards);
                    cardHolder.adapter.notifyDataSetChanged();
                }
                hideLoading();
            }
        });
        CommandQueue.getInstance().enqueueInGroup(new EmptyHolderCommand("TopBoardCard"), PttCommand.CommandGroup.HOME);
        CommandQueue.getInstance().enqueueInGroup(back, PttCommand.CommandGroup.HOME);
        CommandQueue.getInstance().enqueueInGroup(cmd, PttCommand.CommandGroup.HOME);
        cq.process();
    }

    @Override
    public void onBoardBound(PTTBoard board, int position, int boardCount) {
        // Once the first batch is scrolled halfway through, load the full list once
        if (boardCount == 20 && position >= 10 && !reloadedOnce) {
            // For example, binding position 10 of a 20-board list sets reloadedOnce and requests
            // Integer.MAX_VALUE boards.
            reloadedOnce = true;
            loadBoards(Integer.MAX_VALUE);
        }
    }

    @Override
    public String getTitle() {
        return "熱門看板";
    }

    public TopBoardCard(HomeFragment f) {
        super(f, "熱門看板>");
    }
}
