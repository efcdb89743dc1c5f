/*
 * Board-list state for the top-boards listing; all list parsing and fetching comes from
 * BaseBoardState. recognize needs the list header and help line, the cursor in column 0 or 1, and
 * PttActions' list type set to LIST_TOPBOARD. Its result goes through State.canonicalize, and
 * every instance equals every other.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;

public class TopBoardsState extends BaseBoardState {

    public static State recognize(Terminal term) {

        String bottomLine = term.getLine(23);
        String firstLine = term.getLine(0);

        boolean cursorIsColumnOne = (Terminal.getInstance().getCursorCol()<=1);

        if( bottomLine.contains("選擇看板    (m)加入/移出最愛 (y)只列最愛 (v/V)已讀/未讀")
            && firstLine.startsWith("【看板列表")
            && cursorIsColumnOne
            && PttActions.getListType() == PttActions.ListType.LIST_TOPBOARD

        ) {
            return State.canonicalize(new TopBoardsState());
        }
        return null;
    }


    @Override
    public boolean equals(Object other) {
        if(other instanceof TopBoardsState){
            return true;
        }
        return false;
    }


    @Override
    public String toString(){
        return "TopBoardsState";
    }
}
