/*
 * Represents a position inside the favorite-board folder tree, identified by the stack of folders
 * held in folders. recognize matches the board-list screen and returns the folder state kept by
 * PttActions, or restores one from the saved state stack. onStateStop clears that registration.
 * Moving to a deeper FavoriteFolderState goes down one level at a time through
 * PttActions.gotoFavoriteFolder.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.ansi.Logger;

import java.util.ArrayList;

public class FavoriteFolderState extends FavoriteState {
    ArrayList<PttActions.FavoriteFolder> folders;

    public FavoriteFolderState() {
        super();
        this.articleMode = false;
        this.listMode = false;
        this.pushable = true;
    }

    public static State recognize(Terminal t) {
        String lineStatus = t.getLine(23);
        String titleStatus = t.getLine(0);
        // Besides the key-hint row and the title row, the cursor must be at column 0 or 1.
        boolean isStartOfLine = Terminal.getInstance().getCursorCol() <= 1;
        if ((lineStatus.contains("選擇看板    (a)增加看板 (s)進入已知板名 (y)列出全部 (v/V)已讀/未讀") ||
                lineStatus.contains("選擇看板    (m)加入/移出最愛 (s)進入已知板名 (v/V)已讀/未讀")) &&
                titleStatus.startsWith("【看板列表") &&
                isStartOfLine) {


            // No new instance is made here. The screen is matched only when PttActions already
            // holds a folder state, or when the restored state is one; in that case it is also
            // registered as the favorite folder.
            if (PttActions.getFavoriteFolder() != null &&
                    PttActions.getFavoriteFolder() instanceof FavoriteFolderState) {
                return canonicalize(PttActions.getFavoriteFolder());
            } else if (PttActions.getRestoredState() instanceof FavoriteFolderState) {
                Logger.logVerbose("FAVFOLDER", "restoring state in stateStack");
                PttActions.setFavoriteFolder((FavoriteState) PttActions.getRestoredState());
                return canonicalize(PttActions.getRestoredState());
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;

        if (o instanceof FavoriteFolderState) {
            // Equality compares toString, so two states match when their folder id paths match.
            return o.toString().equals(this.toString());
        }
        return false;
    }

    @Override
    public void onStateStop() {
        Logger.logVerbose("FAVFOLDER", "onStateStop: " + this);
        PttActions.clearFavoriteFolder((FavoriteState) this);
    }

    @Override
    public String toString() {
        // Example: folders with ids 3 and 7 give "FavoriteFolderState 3 7"; a null list gives the
        // bare class name.
        String me = "FavoriteFolderState";
        if (folders == null) return me;
        for (PttActions.FavoriteFolder f : folders) {
            me += " " + f.id;
        }

        return me;
    }

    public ArrayList<PttActions.FavoriteFolder> logBoards() {
        // Returns the list itself, so changes by a caller reach this state.
        return folders;
    }

    public FavoriteFolderState(ArrayList<PttActions.FavoriteFolder> folders) {
        this();
        this.folders = folders;
    }

    @Override
    public void onNextState(State next) {
        if (next instanceof FavoriteFolderState) {
            ArrayList<PttActions.FavoriteFolder> nextFolder = ((FavoriteFolderState) next).logBoards();
            // Example: the current stack [A] and a next stack [A, B, C] build [A, B] from a
            // shallow clone, leaving folders untouched. It then goes there without calling super.
            if (nextFolder.size() > folders.size()) {
                // entering next directory or board
                ArrayList<PttActions.FavoriteFolder> newStack = (ArrayList<PttActions.FavoriteFolder>) folders.clone();
                newStack.add(nextFolder.get(folders.size()));
                PttActions.gotoFavoriteFolder(new FavoriteFolderState(newStack));
                return;
            } else if(nextFolder.size() < folders.size()) {
                // leaving
            } else {
                // same depth
            }
        } else if(next instanceof FavoriteState) {

        }
        super.onNextState(next);
    }
}
