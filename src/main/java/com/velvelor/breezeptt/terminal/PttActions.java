package com.velvelor.breezeptt.terminal;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvelor.breezeptt.Big5Encoder;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.model.SearchCriteria;
import com.velvelor.breezeptt.state.AllBoardsState;
import com.velvelor.breezeptt.state.BoardFilteredArticlesListState;
import com.velvelor.breezeptt.state.CategoryLevelState;
import com.velvelor.breezeptt.state.CategoryListState;
import com.velvelor.breezeptt.state.FavoriteFolderState;
import com.velvelor.breezeptt.state.FavoriteState;
import com.velvelor.breezeptt.state.MainMenuState;
import com.velvelor.breezeptt.state.SearchBoardKeywordListState;
import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.state.TopBoardsState;
import com.velvelor.breezeptt.ansi.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encapsulates all command methods
 */
public class PttActions {

    public static boolean enabled;
    static boolean menuPending;
    private static ArticleIdentifier articleIdentifier;
    static boolean deleteConnection;
    private static State restoredState;

    private static boolean fetchedNext;
    private static boolean backPressed;
    private static boolean commandPending;
    private static State expectedState;
    private static String categoryName = "";

    public static class FavoriteFolder implements Parcelable {
        public int id;
        public String name;

        public FavoriteFolder() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(name);
        }

        protected FavoriteFolder(Parcel in) {
            this.id = in.readInt();
            this.name = in.readString();
        }

        public static final Parcelable.Creator<FavoriteFolder> CREATOR = new Parcelable.Creator<FavoriteFolder>() {
            @Override
            public FavoriteFolder createFromParcel(Parcel source) {
                return new FavoriteFolder(source);
            }

            @Override
            public FavoriteFolder[] newArray(int size) {
                return new FavoriteFolder[size];
            }
        };
    }

    private static String currentBoard = "";
    private static String lastTarget = "";
    private static boolean needsRefresh;

    private static SearchCriteria.CriteriaItem lastCriteriaItem;
    private static boolean searchPending;
    private static FavoriteState favoriteFolder;

    public enum ReplyType { REPLY_BOARD_AND_AUTHOR, REPLY_BOARD, REPLY_AUTHOR };

    private static ListType listType;


    public enum ListType {
        LIST_FAVORITE, LIST_TOPBOARD, LIST_CATEGORY, LIST_ALLBOARDS, LIST_INSEARCH }

    public static String searchKeyword ="";

    public static SearchCriteria quickSearchCriteria;

    public static SearchCriteria pendingCriteria;

    public static boolean boardRequested;

    public static boolean boardNotFound;

    public static boolean replyPending;
    public static ArticleIdentifier replyIdentifier;
    public static ReplyType replyType;

    static Pattern articleLinePattern = Pattern.compile("^\\s*[●|>|\\s]\\s*(\\d*)\\s*ˇ?(\\S*)");

    public static boolean isNeedsRefresh() {
        return needsRefresh;
    }

    public static boolean isFetchedNext() {
        return fetchedNext;
    }

    public static boolean isSearchPending() {
        return searchPending;
    }

    public static boolean isDeleteConnection() {
        return deleteConnection;
    }

    public static void clearRestoreState() {
        Logger.logVerbose("FLOW", "clear restoring states");
        restoredState = null;
    }

    public static State getRestoredState() {
        return restoredState;
    }



    public static void sendCtrlB() {
        Logger.logVerbose("CON", "[ACT] send ctrl-b");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput("\u0002");
    }

    public static void sendCtrlF() {
        Logger.logVerbose("CON", "[ACT] send ctrl-f");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput("\u0006");
    }

    public static void sendCtrlP() {
        Logger.logVerbose("CON", "[ACT] send ctrl-p");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput("\u0010");
    }

    public static void sendCtrlV() {
        Logger.logVerbose("CON", "[ACT] send ctrl-v");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput("\u0016");
    }

    public static void confirmDeleteConnection() {
        Logger.logVerbose("CON", "[ACT] send delete connection (y and enter)");
        CommandQueue.getInstance().markAwaitingResult();
        deleteConnection = false;
        Terminal.getInstance().sendInput("y\r\n");
    }


    public static void sendDown() {
        Logger.logVerbose("CON", "[ACT] send down");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput(Terminal.arrowDown);
    }

    public static void sendEscComma() {
        Logger.logVerbose("CON", "[ACT] ESC,");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput("\u001b,");
    }

    public static void sendEscPeriod() {
        Logger.logVerbose("CON", "[ACT] ESC.");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput("\u001b.");
    }

    public static void sendEndAndUp() {
        Logger.logVerbose("CON", "[ACT] send $ key (end) and up ");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput("$" + Terminal.arrowUp);
    }

    public static void sendEnd() {
        Logger.logVerbose("CON", "[ACT] send $ key (end)");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput("$");
    }

    public static void sendEnter() {
        Logger.logVerbose("CON", "[ACT] send enter");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput("\r\n");
    }

    public static void sendNoEnter() {
        Logger.logVerbose("CON", "[ACT] send n and enter");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput("n\r\n");
    }

    public static void declineDeleteConnection() {
        Logger.logVerbose("CON", "[ACT] send not delete connection (n and enter)");
        CommandQueue.getInstance().markAwaitingResult();
        deleteConnection = true;
        Terminal.getInstance().sendInput("n\r\n");
    }

    public static void sendS() {
        Terminal.getInstance().sendInput("s");
    }

    public static void sendQuitEnter() {
        Logger.logVerbose("CON", "[ACT] send Q and Enter");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput("Q\r\n");
    }

    public static void sendQuit() {
        Logger.logVerbose("CON", "[ACT] send Q");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput("Q");
    }

    public static void sendRight() {
        Logger.logVerbose("CON", "[ACT] send right");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput(Terminal.arrowRight);
    }

    public static void sendSpace() {
        Logger.logVerbose("CON", "[ACT] send space");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput(" ");
    }

    public static void sendYes() {
        Logger.logVerbose("CON", "[ACT] send y and enter");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput("y\r\n");
    }

    public static void sendZeroEnter() {
        Logger.logVerbose("CON", "[ACT] send 0 key and enter");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput("0\r\n");
    }

    public static void listAllBoards() {
        listType = ListType.LIST_ALLBOARDS;
        sendCtrlZ("f");
        sendInput("y");
        State.clearAll();
    }


    public static void listCategory() {
        resetSearchState();
        listType = ListType.LIST_CATEGORY;
        sendCtrlZ("c");
        State.clearAll();
    }

    public static void listFavorites() {
        resetSearchState();
        listType = ListType.LIST_FAVORITE;
        sendCtrlZ("f");
        State.clearAll();

        favoriteFolder = new FavoriteState();
    }

    public static void toggleMenu() {
        if (Terminal.getInstance().getPttState() instanceof MainMenuState) {
            if (menuPending) {
                menuPending = false;
                enterItem("m");
            } else {
                openFavorites();
            }
        } else {
            menuPending = true;
            sendCtrlZ("m");
            State.clearAll();
        }
    }

    public static void listTopBoards() {
        resetSearchState();

        listType = ListType.LIST_TOPBOARD;
        sendCtrlZ("t");

        State.clearAll();
    }

    public static void openUserList() {
        resetSearchState();
        Terminal.getInstance().resetLineUpdates();
        sendCtrlZ("u");
        State.clearAll();
    }

    public static ListType getListType() {
        return listType;
    }

    public static void setListType(ListType type) {
        listType = type;
    }


    //------------ actions sent to Terminal ----------//

    public static void sendCtrlZ(String commandKey) {
        State.clearAll();
        Logger.logVerbose("CON", "[ACT] send ctrl-z + " + commandKey);
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput("\u001a" + commandKey);
    }

    public static void goBack() {
        Terminal.getInstance().resetLineUpdates();
        setNeedsRefresh(true);
        Logger.logVerbose("CON", "[ACT] go back (press left)");
        if (Terminal.getInstance().getPttState() instanceof BoardFilteredArticlesListState) {
            resetSearchState();
        }

        State st = State.previousState();
        if (st instanceof AllBoardsState) {
            setListType(ListType.LIST_ALLBOARDS);
        } else if (st instanceof FavoriteState) {
            setListType(ListType.LIST_FAVORITE);
        } else if (st instanceof CategoryLevelState) {
            setListType(ListType.LIST_CATEGORY);
        } else if (st instanceof TopBoardsState) {
            setListType(ListType.LIST_TOPBOARD);
        } else if (st instanceof SearchBoardKeywordListState) {
            setListType(ListType.LIST_INSEARCH);
        }

        CommandQueue.getInstance().markAwaitingResult();
        if (st!=null) {
            restoredState = st;
        }
        backPressed = true;
        Terminal.getInstance().sendInput(Terminal.arrowLeft);
    }

    public static void leaveArticleView() {
        Terminal.getInstance().resetLineUpdates();
        fetchedNext = true;
        State.pop();
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput(Terminal.arrowLeft);
    }

    public static void nextPage() {
        Logger.logVerbose("CON", "[ACT] next page");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput("N");
    }

    public static void nextPageSpace() {
        Logger.logVerbose("CON", "[ACT] next page (space)");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput(" ");
    }


    public static void previousPage() {
        Logger.logVerbose("CMD", "[ACT] previous page");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput("P");
    }

    public static void sendPassword() {
        Logger.logVerbose("CON", "[ACT] input password and enter");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput(Terminal.getInstance().getLoginPassword() + "\r\n");
    }

    public static void sendSelectItem(int itemIndex, String prompt) {
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().handleSelect(itemIndex, prompt);
    }

    public static void sendUsername() {
        Logger.logVerbose("CON", "[ACT] input username and enter");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput(Terminal.getInstance().getUserId() + "\r\n");
    }

    public static void selectCategorySecondStep(String category, int id) {
        String idStr = String.valueOf(id);
        CommandQueue.getInstance().markAwaitingResult();
        Logger.logVerbose("CON", "[ACT] select category 2nd step id=" + id + " from a list");
        Terminal.getInstance().sendInput("\r\n" + Terminal.arrowRight);
    }

    public static void disconnectPtt() {
        Logger.logVerbose("CON", "[ACT] disconnect PTT");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().disconnect();
    }

    public static void selectBoard(String board) {
        resetSearchState();
        if (boardRequested && boardNotFound) {
            Terminal.getInstance().notifyPttEvent(EventType.BOARD_NOT_FOUND, board);
            boardRequested = false;
            boardNotFound = false;
            return;
        }
        boardRequested = true;
        boardNotFound = false;
        selectBoardByName(board, false);
    }

    public static void pressAnyKey() {
        Logger.logVerbose("CON", "[ACT] press any key(up)");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput(Terminal.arrowUp);
    }

    public static void sendRaw(String key) {
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput(key);
    }

    public static void clearDeleteConnection() {
        deleteConnection = false;
    }

    public static void sendInput(String input) {
        Logger.logVerbose("CON", "[ACT] send " + input);
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput(input);
    }

    public static void sendInputAndTrack(String input) {
        Logger.logVerbose("CON", "[ACT] send " + input);
        CommandQueue.getInstance().markAwaitingResult();
        if (input.equals("\r\n") || input.equals(Terminal.arrowRight)) {
            String line = Terminal.getInstance().getLine(Terminal.getInstance().getCursorRow());
            State st = Terminal.getInstance().getPttState();
            if (st instanceof MainMenuState) {
                if (line.contains("(F)avorite")) {
                    listType = ListType.LIST_FAVORITE;
                }
            } else if (st instanceof CategoryListState) {
                if (line.contains("--> 即時熱門看板 <--")) {
                    listType = ListType.LIST_TOPBOARD;
                } else if (Terminal.getInstance().getCursorRow() <= 17) {
                    listType = ListType.LIST_CATEGORY;
                }
            }
            if (st instanceof TopBoardsState || st instanceof FavoriteState || st instanceof CategoryLevelState || st instanceof AllBoardsState) {
                Matcher matcher = articleLinePattern.matcher(line);
                if (matcher.find()) {
                    setCurrentBoard(matcher.group(2));
                }
            }
        }
        Terminal.getInstance().sendInput(input);
    }

    public static void addItem(String input) {
        Logger.logVerbose("CON", "[ACT] add item <" + input + "> + enter");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput("a" + input + "\r\n");
    }

    public static void goToItem(int number) {
        String numStr = String.valueOf(number);
        Logger.logVerbose("CON", "[ACT] go to item " + numStr);
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput(numStr + "\r\n");
    }

    public static void sendBytes(byte[] data) {
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendBytes(data);
    }

    public static void resetToAllBoards() {
        listType = ListType.LIST_ALLBOARDS;
        sendInput("y");
    }



    public static String getCurrentBoard() {
        return currentBoard;
    }



    public static String getLastTarget() {
        return lastTarget;
    }

    public static SearchCriteria.CriteriaItem getLastCriteriaItem() {
        return lastCriteriaItem;
    }

    public static void clearFavoriteFolder(FavoriteState st) {
        if (favoriteFolder != null && favoriteFolder.equals(st)) {
            favoriteFolder = null;
        }
    }

    public static void setArticleIdentifier(ArticleIdentifier id) {
        articleIdentifier = id;
    }

    public static void setFetchedNext(boolean b) {
        fetchedNext = b;
    }




    public static void setFavoriteFolder(FavoriteState st) {
        favoriteFolder = st;
    }

    public static void setMenuPending(boolean b) {
        menuPending = b;
    }

    public static void searchKeyword(String keyword) {
        listType = ListType.LIST_INSEARCH;
        Logger.logVerbose("SEARCH", "search keyword:" + keyword);
        searchKeyword = keyword;
        Terminal.getInstance().sendBytes(Big5Encoder.encode("/" + keyword + "\r\n"));
    }

    public static void searchByThreadTitle(SearchCriteria criteria) {

        Logger.logVerbose("CON", "[ACT] searchByThreadTitle press / to search and enter \"" + criteria.get(SearchCriteria.SearchItem.TITLE) + "\"");
        searchPending = true;
        CommandQueue.getInstance().markAwaitingResult();

        pendingCriteria = criteria.clone();
        Terminal.getInstance().sendBytes(Big5Encoder.encode("/" + criteria.get(SearchCriteria.SearchItem.TITLE)));
        lastCriteriaItem = criteria.getItems().get(0);
    }

    public static void searchByAuthor(SearchCriteria.CriteriaItem c, SearchCriteria existingCriteria) {
        Logger.logVerbose("CON", "[ACT] press a to search and enter author");
        searchPending = true;
        CommandQueue.getInstance().markAwaitingResult();

        SearchCriteria sc = existingCriteria != null ? existingCriteria.clone() : new SearchCriteria();
        sc.addSearch(c.searchItem, c.value);

        pendingCriteria = sc;
        Terminal.getInstance().sendInput("a" + c.value);
        lastCriteriaItem = c;
    }

    public static void searchByPushCount(SearchCriteria.CriteriaItem c, SearchCriteria existingCriteria) {
        Logger.logVerbose("CON", "[ACT] press Z to search and enter push count");
        searchPending = true;
        CommandQueue.getInstance().markAwaitingResult();

        SearchCriteria sc = existingCriteria != null ? existingCriteria.clone() : new SearchCriteria();
        sc.addSearch(c.searchItem, c.value);

        pendingCriteria = sc;
        Terminal.getInstance().sendInput("Z" + c.value);
        lastCriteriaItem = c;
    }

    public static void searchByKeyword(SearchCriteria.CriteriaItem c, SearchCriteria existingCriteria, boolean searchQuicly) {
        Logger.logVerbose("CON", "[ACT] press / to search and enter \"" + c.value + "\" searchQuicly=" + searchQuicly);
        searchPending = true;
        CommandQueue.getInstance().markAwaitingResult();

        SearchCriteria sc = existingCriteria != null ? existingCriteria.clone() : new SearchCriteria();
        sc.addSearch(c.searchItem, c.value);

        pendingCriteria = sc;

        if (searchQuicly) {
            quickSearchCriteria = pendingCriteria;
            Terminal.getInstance().sendBytes(Big5Encoder.encode("/" + c.value + "\r\n$"));
        } else {
            Terminal.getInstance().sendBytes(Big5Encoder.encode("/" + c.value));
        }
        lastCriteriaItem = c;
    }


    public static void sendTextAfterPrompt(String prompt, String target) {
        Logger.logVerbose("CON", "[ACT]" + target + "<ENTER>");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendArticleRequest(prompt, target);
    }

    public static void selectBoardByName(String board, boolean clearState) {
        if (clearState) {
            State.clearAll();
        }
        if (boardRequested && boardNotFound) {
            Terminal.getInstance().notifyPttEvent(EventType.BOARD_NOT_FOUND, board);
            boardRequested = false;
            boardNotFound = false;
            return;
        }

        boardNotFound = false;
        Logger.logVerbose("CON", "[ACT] <s>" + board);
        boardRequested = true;
        currentBoard = board;
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendText(board);
    }

    public static void resetSearchState() {
        searchPending = false;
        lastCriteriaItem = null;
    }

    public static ArticleIdentifier getArticleIdentifier() {
        return articleIdentifier;
    }

    public static void selectCategory(String category, int menuIndex) {
        String str = String.valueOf(menuIndex);
        categoryName = category;
        CommandQueue.getInstance().markAwaitingResult();
        Logger.logVerbose("CON", "[ACT] select category id=" + menuIndex + " from a list");
        Terminal.getInstance().sendInput(str + "\r\n" + Terminal.arrowRight);
    }

    public static void selectItemWithRight(int menuIndex, String board) {
        String str = String.valueOf(menuIndex);
        Logger.logVerbose("CON", "[ACT] " + str + "<ENTER><RIGHT>");
        boardRequested = true;
        currentBoard = board;
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput(str + "\r\n" + Terminal.arrowRight);
    }

    public static void goToArticle(ArticleIdentifier id) {
        Logger.logVerbose("CON", "[ACT] " + id + "<ENTER>");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().setArticleIdentifier(id);
    }

    public static void selectArticleDirectly(String board, SearchCriteria c, int number) {
        Logger.logVerbose("CON", "[ACT] selectArticleByPressRightDireclty :" + number);
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().startSearch(board, c, number);
    }


    public static void selectCategoryFirstStep(String category, int menuIndex) {

        String str = String.valueOf(menuIndex);
        CommandQueue.getInstance().markAwaitingResult();
        Logger.logVerbose("CON", "[ACT] select category 1st step id=" + menuIndex + " from a list");
        Terminal.getInstance().sendInput(str);
    }

    public static void enterItem(String input) {
        Logger.logVerbose("CON", "[ACT] enter item <" + input + ">");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput(input + Terminal.arrowRight);
    }

    public static void openFavorites() {
        listType = ListType.LIST_FAVORITE;
        enterItem("f");
        State.clearAll();

        favoriteFolder = new FavoriteState();
    }

    public static State getExpectedState() {
        return expectedState;
    }

    public static void clearExpectedState() {
        expectedState = null;
    }

    public static boolean isBackPressed() {
        return backPressed;
    }

    public static void setBackPressed(boolean b) {
        backPressed = b;
    }

    public static void setCommandPending(boolean b) {
        commandPending = b;
    }

    // opens the article under the cursor (Terminal.startSearch has set board and article)
    public static void performSearch() {
        Logger.logVerbose("CON", "[ACT] open article under cursor (right)");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput(Terminal.arrowRight);
    }

    public static void enterCursorArticle() {
        Logger.logVerbose("CON", "[ACT] enter article under cursor (right)");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput(Terminal.arrowRight);
    }

    public static void sendContinue() {
        Logger.logVerbose("CON", "[ACT] send y and enter (continue)");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput("y\r\n");
    }

    public static void acceptAgreement() {
        Logger.logVerbose("CON", "[ACT] send yes and enter (accept agreement)");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput("yes\r\n");
    }

    public static void acceptDraftPrompt() {
        Logger.logVerbose("CON", "[ACT] send enter (default answer to the draft prompt)");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput("\r\n");
    }

    public static void startConnect() {
        Logger.logVerbose("CON", "[ACT] start connect PTT ");
        Terminal.getInstance().connect();
    }

    public static void setCurrentBoard(String board) {
        currentBoard = board;
    }

    public static void setLastTarget(String value) {
        lastTarget = value;
    }

    public static void setCategoryName(String category) {
        categoryName = category;
    }

    public static String getCategoryName() {
        return categoryName;
    }

    public static void goBackCategory(String category) {
        categoryName = category;
        setNeedsRefresh(true);
        Logger.logVerbose("CON", "[ACT] Go back category : " + category + " <LEFT>");
        CommandQueue.getInstance().markAwaitingResult();
        backPressed = true;

        Terminal.getInstance().sendInput(Terminal.arrowLeft);
    }

    public static void selectMail(int number) {
        Logger.logVerbose("CON", "[ACT] select mail id=" + number + "<ENTER><right>");
        CommandQueue.getInstance().markAwaitingResult();

        Terminal.getInstance().sendArticleNumber(number);
    }

    public static void replyTo(ArticleIdentifier id, ReplyType replyType) {
        replyIdentifier = id;
        PttActions.replyType = replyType;

        switch (replyType) {
            case REPLY_BOARD:
                sendInput("f\r");
                break;
            case REPLY_BOARD_AND_AUTHOR:
                sendInput("b\r");
                break;
            case REPLY_AUTHOR:
                Terminal.getInstance().resetArticleNumber();
                sendInput("m\r");
                break;
        }
    }

    public static FavoriteState getFavoriteFolder() {
        return favoriteFolder;
    }

    public static void selectBoardInSearch(String from, String to) {
        selectBoardNameInSearch(from, to, false);
    }

    // Types only the difference to the current input, or erases it with backspaces first
    private static void selectBoardNameInSearch(String current, String target, boolean withSpace) {
        String delta;
        if (target.startsWith(current)) {
            delta = target.substring(current.length());
        } else {
            String backspaces = "";
            for (int i = 0; i < current.length(); i++) {
                backspaces = backspaces + "\b";
            }
            delta = backspaces + target;
        }
        String input;
        if (withSpace) {
            input = delta + " ";
        } else {
            input = delta + "\r\n";
        }
        CommandQueue.getInstance().markAwaitingResult();
        Logger.logVerbose("CON", "[ACT] selectBoardNameInSearch:  current=" + current + " target=" + target + " delta=" + input);
        Terminal.getInstance().sendInput(input);
    }

    public static void gotoFavoriteFolder(FavoriteFolderState fro) {
        favoriteFolder = fro;
        int idx = fro.logBoards().size()-1;
        int id = fro.logBoards().get(idx).id;
        String str = String.valueOf(id);
        Logger.logVerbose("FLOW", "gotoFavoriteFolder [ACT] " + str + "<ENTER><RIGHT>");
        CommandQueue.getInstance().markAwaitingResult();
        Terminal.getInstance().sendInput(str + "\r\n" + Terminal.arrowRight);

    }

    public static void setNeedsRefresh(boolean b) {
        needsRefresh = b;
    }

    public static void goBackInStack(State s) {
        Terminal.getInstance().resetLineUpdates();
        setNeedsRefresh(true);
        Logger.logVerbose("CON", "[ACT] go back in statesstack(press left)");
        if (Terminal.getInstance().getPttState() instanceof BoardFilteredArticlesListState) {
            resetSearchState();
        }

        CommandQueue.getInstance().markAwaitingResult();
        setFavoriteFolder(null);
        restoredState = s;
        backPressed = true;
        Terminal.getInstance().sendInput(Terminal.arrowLeft);
    }
}
