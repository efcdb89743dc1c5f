/*
 * Holds the shared stack of screen states that tracks where the client is. It also keeps a cache
 * that gives one instance per toString name, and the base transition logic that turns a requested
 * next state into the key action that reaches it. Recognizers build a state, optionally pass it
 * through canonicalize, and the caller records it with pushState, which filters unpushable,
 * repeated and stacked board-list states. onNextState on the current state then picks a move: step
 * back down the stack, reselect a board, open a list, or go back. Stack access is synchronized on
 * the stack; the cache is not.
 */
package com.velvelor.breezeptt.state;

import com.velvelor.breezeptt.terminal.PttActions;
import com.velvelor.breezeptt.terminal.Terminal;
import com.velvelor.breezeptt.ansi.Logger;

import java.util.HashMap;
import java.util.Stack;

public abstract class State {
    /**
     * The top is the current screen, and the element below it is where going back leads. Every
     * subclass shares this one stack.
     */
    protected static Stack<State> stateStack = new Stack<>();

    /**
     * articleMode and listMode choose which shortcut branch of onNextState applies.
     */
    protected boolean articleMode = false;
    protected boolean listMode = false;
    /**
     * When false, pushState never records the state.
     */
    protected boolean pushable = true;

    /**
     * Keyed by toString. Object's default toString includes the identity hash, so a subclass that
     * does not override it gets a new key per instance and is never shared.
     */
    private static HashMap<String, State> stateCache = new HashMap<>();

    protected boolean pending = false;

    protected boolean reloadable = false;
    protected boolean reloaded = false;

    /**
     * Compares exact classes, so subclasses of clazz do not count.
     */
    public static boolean containsStateOf(Class<?> clazz) {
        synchronized (stateStack) {
            for (State state: stateStack) {
                if (state.getClass().equals(clazz)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 嘗試回到指定的狀態，如果嘗試失敗，回傳 false
     * 否則把指定狀態之上的所有狀態從 stack 中去除掉
     */
    private static boolean popTo(State targetState) {
        synchronized (stateStack) {
            // Searches from the top down, so the nearest equal state wins. States above it are
            // removed without their onPop. Example: with [A, B, C, D] and a target equal to B, D
            // and C are popped, leaving [A, B].
            for (int i = stateStack.size() - 1; i >= 0; --i) {
                if (stateStack.get(i).equals(targetState)) {
                    Logger.logVerbose("StateStack", "found State in stack ");
                    for (int j = stateStack.size() - 1; j > i; --j) {
                        Logger.logVerbose("FLOW", "pop states");
                        stateStack.pop();
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns the first instance stored under the same toString, and the argument is discarded
     * when one exists. uncache or clearCache lets a new instance be kept.
     */
    public static State canonicalize(State state) {
        // State 生成成功，save 下來
        State savedState = stateCache.get(state.toString());
        if ( savedState == null ) {
            stateCache.put(state.toString(), state);
            savedState = state;
        }
        return savedState;
    }

    /**
     * True only when the element just below the top equals nextState, the same test onNextState
     * uses to choose going back.
     */
    public static boolean isPreviousState(State nextState) {
        synchronized (stateStack) {
            if ( (stateStack.size() >= 2 ) &&
                 stateStack.get( stateStack.size() - 2 ).equals(nextState) ) {
                Logger.logVerbose("FLOW", "target state in stack, go back ");
                return true;
            }
        }
        return false;
    }

    public static void pushState(State state) {
        synchronized (stateStack) {
            // Unpushable states never reach the stack, so the top stays the last pushable screen.
            if ( !state.pushable ) {
                return;
            }
            // 如果下一個狀態要 push 成 filtered board state
            // 而頭頂正好就有一個 filtered board state 的話
            // pop 該狀態，因為我們並不希望這件事發生
            if ( ( state instanceof BoardFilteredArticlesListState ) &&
                !stateStack.empty()
                &&
                ( stateStack.peek() instanceof BoardFilteredArticlesListState )) {
                Logger.logVerbose("FLOW", "pop previous board filtered state ");
                stateStack.pop();
            }

            // 要 push 的狀態是看板文章列表，嘗試先回頭看看是否存在該狀態
            if (state instanceof BoardArticlesListState && popTo(state)) {
                return;
            }

            // 要 push 的狀態是看板文章列表，且原本就有看板文章列表的 state
            // 暫時只 pop BoardArticlesListState
            // 防止出現 A- > A-> A->
            if (state.getClass() == BoardArticlesListState.class) {
                // Counts the run of board-list states at the top, subclasses included, and pops
                // them all so the new list replaces them. Example: [Menu, ListA] with a non-equal
                // ListB to push pops one, giving [Menu, ListB].
                int popNum = 0;
                for (int i = stateStack.size() - 1; i >= 0; --i) {
                    if (stateStack.get(i) instanceof BoardArticlesListState) {
                        popNum++;
                    } else {
                        break;
                    }
                }
                for (int i = 0; i < popNum; ++i) {
                    Logger.logVerbose("FLOW","has boardarticelliststates before, pop");
                    stateStack.pop();
                }
            }
            // 重複的 sequential state 會在這裡被防堵
            if (stateStack.size() == 0 || !state.equals(stateStack.peek())) {
                stateStack.push(state);
                Logger.logVerbose("CON","push State " + state);
            }
        }
    }

    public static void clearCache() {
        stateCache.clear();
    }

    /**
     * Drops the instance kept under this state's toString(), so the next canonicalize keeps a new
     * one.
     */
    public static void uncache(State state) {
        stateCache.remove(state.toString());
    }

    public static void clearAll() {
        synchronized (stateStack) {
            // pop 出來的 states 要執行 onPop()
            for ( State state : stateStack) {
                // onPop runs on every state, bottom first, before the stack is emptied.
                state.onPop();
            }
            stateStack.clear();
        }
    }

    public static void onStateSwitch() {
        synchronized (stateStack) {
            Logger.logVerbose("StatesStack", "=======<Current States Stack>======");
            for (int i = 0; i < stateStack.size(); ++i) {
                Logger.logVerbose("StatesStack", " State:" + stateStack.get(i).toString());
            }
        }
    }

    /**
     * Walks down from the top and returns the label of the nearest Labeled state, or null when
     * there is none.
     */
    public static String currentBoardName() {
        synchronized (stateStack) {
            for (int i = stateStack.size() - 1; i >= 0; --i) {
                if (stateStack.get(i) instanceof Labeled) {
                    return ((Labeled)stateStack.get(i)).getLabel();
                }
            }
            return null;
        }
    }

    public static State currentState() {
        synchronized (stateStack) {
            if (stateStack.size() == 0) {
                return null;
            } else {
                return stateStack.peek();
            }
        }
    }

    public static State previousState() {
        synchronized (stateStack) {
            if (stateStack.size() < 2) {
                return null;
            } else {
                return stateStack.get(stateStack.size() - 2);
            }
        }
    }

    public static void pop() {
        synchronized (stateStack) {
            if (!stateStack.empty()) {
                Logger.logVerbose("FLOW", "pop State " + stateStack.peek());
                // onPop runs while the state is still on top.
                stateStack.peek().onPop();
                stateStack.pop();
            }
        }
    }

    protected boolean finished = false;

    public void onStateStart() {
        // Only this sets finished, so isStarted turns true after the first start and stays true.
        finished = true;
    }

    @Override
    public abstract boolean equals(Object o) ;

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public void resetPending() {
        pending = false;
    }

    public boolean isStarted() {
        return finished;
    }
    /**
     * Decides in this order. Ignore a null target or one equal to this state. Disconnect when a
     * non-welcome state is asked for the welcome screen from a menu. Go back when the target is
     * just below the top. Then apply the articleMode and listMode shortcuts. Otherwise go back, or
     * send the search key when searching boards from article mode.
     */
    public void onNextState(State nextState) {
        if (nextState == null) {
            return;
        }

        if (nextState.equals(this)) {
            return;
        }

        if (nextState instanceof WelcomeState && Terminal.getInstance().isInMenu() && !(this instanceof WelcomeState)) {
            PttActions.disconnectPtt();
            return;
        }
        synchronized (stateStack) {
            if ((stateStack.size() >= 2) && (stateStack.get(stateStack.size() - 2).equals(nextState))) {
                Logger.logVerbose("FLOW", "target state in stack, go back ");
                // Before going back, records the list type that matches the target; other targets
                // leave it unchanged.
                if (nextState instanceof AllBoardsState) {
                    PttActions.setListType(PttActions.ListType.LIST_ALLBOARDS);
                } else if (nextState instanceof FavoriteState) {
                    PttActions.setListType(PttActions.ListType.LIST_FAVORITE);
                } else if (nextState instanceof CategoryLevelState) {
                    PttActions.setListType(PttActions.ListType.LIST_CATEGORY);
                } else if (nextState instanceof TopBoardsState) {
                    PttActions.setListType(PttActions.ListType.LIST_TOPBOARD);
                } else if (nextState instanceof SearchBoardKeywordListState) {
                    PttActions.setListType(PttActions.ListType.LIST_INSEARCH);
                }
                PttActions.goBackInStack(stateStack.get(stateStack.size() - 2));
                return;
            }
        }
        // Board-related targets are reached by selecting their board again. Exact classes are
        // checked first, then OriginalTitleState, and then any Labeled state as the catch-all.
        if (articleMode) {
            // 回到看板相關的狀態時，重新選擇該看板
            if (nextState.getClass() == ArticleViewState.class) {
                PttActions.selectBoard(((ArticleViewState) nextState).getLabel());
                return;
            } else if (nextState.getClass() == BoardArticlesListState.class) {
                // 信箱的文章列表不重新選擇看板
                BoardArticlesListState nextBoardState = (BoardArticlesListState) nextState;
                // A mail list carries the label #MAIL#, skips the board select, and falls through
                // to the later checks.
                if ( !nextBoardState.getLabel().equalsIgnoreCase("#MAIL#")){
                    PttActions.selectBoard(nextBoardState.getLabel());
                    return;
                }
            } else if (nextState.getClass() == BoardFilteredArticlesListState.class) {
                PttActions.selectBoard(((BoardArticlesListState) nextState).getLabel());
                return;
            } else if (nextState.getClass() == StartNewArticleState.class){ // back from edit state
                PttActions.selectBoard(((StartNewArticleState)nextState).getBoardName());
                return;
            } else if (nextState instanceof OriginalTitleState) {
                PttActions.selectBoard(((OriginalTitleState) nextState).getBoardName());
                return;
            } else if (nextState instanceof Labeled) {
                PttActions.selectBoard(((Labeled) nextState).getLabel());
                return;
            }
        }

        // 在列表頁時，依目標狀態直接進入對應的列表
        if (listMode) {
            // List targets open their list directly. Mail screens are reached through the menu
            // toggle, and chat, angel and online-user targets through the user list. A mail
            // article view also toggles the menu; other article views fall through.
            if (nextState.getClass() == FavoriteState.class ||
                    nextState.getClass() == FavoriteFolderState.class) {
                PttActions.listFavorites();
                return;
            } else if (nextState.getClass() == TopBoardsState.class) {
                PttActions.listTopBoards();
                return;
            } else if (nextState.getClass() == CategoryListState.class ||
                    nextState.getClass() == CategoryLevelState.class) {
                PttActions.listCategory();
                return;
            } else if (nextState.getClass() == AllBoardsState.class) {
                PttActions.listAllBoards();
                return;
            } else if (nextState.getClass() == MailListState.class ||
                    nextState.getClass() == MailRecipientState.class ||
                    nextState.getClass() == StartReplyMailState.class) {
                PttActions.toggleMenu();
                return;
            } else if (nextState instanceof ArticleViewState) {
                ArticleViewState articleState = (ArticleViewState) nextState;
                if (articleState.getLabel().equalsIgnoreCase("#MAIL#")) {
                    PttActions.toggleMenu();
                    return;
                }
            } else if (nextState instanceof LeisureChatState || nextState instanceof LittleAngelState || nextState instanceof OnlineUser) {
                PttActions.openUserList();
                return;
            }
        }
        // Line update tracking is reset before the search key is sent.
        if (nextState.getClass() == SearchBoardState.class && articleMode) {
            Terminal.getInstance().resetLineUpdates();
            PttActions.sendS();
        } else {
            PttActions.goBack();
        }
    }

    public void onStateStop() {}

    public void onPop() {}

    public void onTerminalChange() {}

    public boolean isStackable() {
        return pushable;
    }

    public void onStateResume() {
        // Resuming clears pending, the same as resetPending does.
        pending = false;
    }
}
