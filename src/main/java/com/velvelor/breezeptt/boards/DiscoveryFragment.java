/*
 * Lets the user browse boards in one of two modes: a built-in set of named groups of board ids
 * (CategoryAdapter), or the terminal's own category tree fetched through queued commands
 * (BoardListAdapter). Terminal commands go through the shared CommandQueue singleton in the
 * CATEGORY group, and their listeners fill the adapter and swap the loading icon for the list.
 * currentCategory tracks the open folder, with "root" meaning the top level, and decides both what
 * loadCategories reloads and whether Back is consumed. Typing in the search box overlays a
 * SearchBoardFragment, which is held back until the fragment has resumed.
 */
package com.velvelor.breezeptt.boards;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvelor.breezeptt.BoardViewActivity;
import com.velvelor.breezeptt.BoardViewHolder;
import com.velvelor.breezeptt.MainActivity;
import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.ansi.ToastUtil;
import com.velvelor.breezeptt.command.DeleteFavoriteAction;
import com.velvelor.breezeptt.command.FavoriteBoardCommand;
import com.velvelor.breezeptt.command.BoardListCommand2;
import com.velvelor.breezeptt.command.ItemCommand;
import com.velvelor.breezeptt.command.LeaveCommand;
import com.velvelor.breezeptt.command.ListNavigationCommand;
import com.velvelor.breezeptt.command.PreviousStateCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.SendNumberCommand;
import com.velvelor.breezeptt.command.ShowStateCommand;
import com.velvelor.breezeptt.model.FavoriteBoardManager;
import com.velvelor.breezeptt.model.PTTBoard;
import com.velvelor.breezeptt.state.BoardArticlesListState;
import com.velvelor.breezeptt.state.CategoryLevelState;
import com.velvelor.breezeptt.state.CategoryListState;
import com.velvelor.breezeptt.storage.AppPreferences;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiscoveryFragment extends Fragment {
    /**
     * True while categoryAdapter is on screen and false while boardListAdapter is; handleBack,
     * onResume, hideSearchResults and the favorite callbacks all branch on it to pick the adapter.
     */
    boolean newCategoryMode = true;

    RecyclerView categoryList;
    ProgressBar loadingIcon;

    BoardListAdapter boardListAdapter;
    CategoryAdapter categoryAdapter;

    EditText searchEdit;
    FrameLayout searchResultHolder;
    /**
     * Non-null only while the search overlay fragment is attached; onResume skips reloading the
     * list while it exists.
     */
    SearchBoardFragment searchFragment = null;

    /**
     * Set when text arrives before onResume has run; onResume then replays the search and clears
     * it.
     */
    boolean pendingSearch = false;
    /**
     * Cleared in onActivityCreated and set at the end of onResume; startSearch only shows results
     * once it is true.
     */
    boolean resumed = false;

    /**
     * showLoadingRunnable is posted here with a delay and cancelled by showBoardList, so a
     * response that arrives within the delay never flashes the spinner.
     */
    Handler handler = new Handler();
    Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            // The list is hidden while the spinner shows; showBoardList reverses both.
            loadingIcon.setVisibility(View.VISIBLE);
            categoryList.setVisibility(View.GONE);
        }
    };

    // Shows the loading icon only if loading takes longer than half a second.
    private void showLoadingDelayed() {
        handler.removeCallbacks(showLoadingRunnable);
        handler.postDelayed(showLoadingRunnable, 500);
    }

    /**
     * "root" means the top of the terminal's category tree; otherwise it holds the folder name
     * last entered by openBoard or reported by the terminal after goBack.
     */
    String currentCategory = "root";

    /**
     * Grouped mode needs no terminal round trip, so it shows the list at once; terminal mode
     * resets to the top level and starts a load. The adapter is swapped before the flag changes,
     * and in terminal mode before loadCategories, whose callback then fills the adapter that is
     * already on screen.
     */
    private void setCategoryMode(boolean newCateogry) {
        if (newCateogry) {

            categoryAdapter.setShowingGroups(true);
            // Cancels any spinner still pending from an earlier terminal load, since the grouped
            // data is local.
            showBoardList();
            categoryList.setAdapter(categoryAdapter);
            newCategoryMode = true;
        } else {

            currentCategory = "root";
            categoryList.setAdapter(boardListAdapter);
            newCategoryMode = false;
            loadCategories();
        }
    }

    /**
     * Removes the overlay through the activity's fragment manager, hides the keyboard for whatever
     * view holds focus, and in terminal mode reloads the folder named by currentCategory.
     */
    private void hideSearchResults() {
        searchResultHolder.setVisibility(View.GONE);
        if (searchFragment != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.remove(searchFragment);
            transaction.commit();
        }

        // Cleared so the next startSearch adds a fresh SearchBoardFragment instead of reusing the
        // removed one.
        searchFragment = null;
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if (!newCategoryMode) {
            loadCategories();
        }
    }

    /**
     * At the top level it asks the terminal for the current listing with ShowStateCommand; inside
     * a folder it re-enters that folder through openBoard. In both cases the spinner appears only
     * if the answer takes longer than the delay.
     */
    private void loadCategories() {
        showLoadingDelayed();
        if (currentCategory.equals("root")) {
            PttCommand stateCommand = new ShowStateCommand();
            stateCommand.setListener(new PttCommand.CommandListener() {
                @Override
                public void onCompleted(Object object) {
                    if (boardListAdapter != null) {
                        List<PTTBoard> boards = (List) object;
                        showBoardList();
                        boardListAdapter.setBoards(boards);
                        boardListAdapter.notifyDataSetChanged();
                    }
                }
            });
            // Dropping queued CATEGORY commands first means only this reload's result reaches the
            // adapter; openBoard and goBack do not abort the group.
            CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.CATEGORY);
            CommandQueue.getInstance().enqueueInGroup(stateCommand, PttCommand.CommandGroup.CATEGORY);
            CommandQueue.getInstance().process();
        } else {
            openBoard(currentCategory);
        }

    }

    /**
     * Steps the terminal back one level, then reads the terminal's new state to update
     * currentCategory: CategoryListState means "root", CategoryLevelState supplies its category
     * name, and any other state leaves currentCategory unchanged.
     */
    private void goBack() {
        showLoadingDelayed();
        PttCommand command = new PreviousStateCommand();
        command.setListener(new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object object) {

                if (Terminal.getInstance().getPttState() instanceof CategoryListState) {
                    currentCategory = "root";
                } else if (Terminal.getInstance().getPttState() instanceof CategoryLevelState) {
                    CategoryLevelState level = (CategoryLevelState) Terminal.getInstance().getPttState();
                    currentCategory = level.getCategoryName();
                }
                if (boardListAdapter != null) {
                    List<PTTBoard> boards = (List) object;
                    // The back row is added only while still inside a level, so the top-level
                    // listing has none.
                    if ((Terminal.getInstance().getPttState() instanceof CategoryLevelState)) {
                        boards = withBackItem(boards);
                    }
                    showBoardList();
                    boardListAdapter.setBoards(boards);
                    boardListAdapter.notifyDataSetChanged();
                }

            }
        });


        CommandQueue.getInstance().enqueueInGroup(command, PttCommand.CommandGroup.CATEGORY);
        CommandQueue.getInstance().process();
    }

    private void showBoardList() {
        handler.removeCallbacks(showLoadingRunnable);
        categoryList.setVisibility(View.VISIBLE);
        loadingIcon.setVisibility(View.GONE);
    }

    /**
     * Returns true when Back was consumed. In grouped mode that means leaving a group's board list
     * for the group list; in terminal mode it means going up one level, and it returns false at
     * "root" so the activity handles the press.
     */
    private boolean handleBack() {
        if (newCategoryMode) {
            return categoryAdapter.backToGroups();
        } else {
            return boardListAdapter.goBackIfNested();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logVerbose("CON", "DiscoveryFragment onPause");
        // Drops queued category commands so their callbacks do not update a paused fragment, and
        // unregisters the back handler set in onResume.
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.CATEGORY);
        ((MainActivity) getActivity()).setBackHandler(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // setUserVisibleHint calls onResume directly, possibly before the fragment is attached, so
        // this guard keeps getActivity and the views from being used too early.
        if(!isAdded()){
            Logger.logVerbose("CON", "DiscoveryFragment onResume 1");
            return;
        }


        Logger.logVerbose("CON", "DiscoveryFragment onResume 2");
        // While the search overlay is open the list under it is left alone. In grouped mode only a
        // rebind is needed, so favorite flags from FavoriteBoardManager are read again.
        if (searchFragment == null) {
            if (!newCategoryMode) {
                loadCategories();
            } else {
                if (categoryAdapter != null ) {
                    categoryAdapter.notifyDataSetChanged();
                }
            }
        }
        MainActivity activity = (MainActivity) getActivity();
        activity.setBackHandler(new MainActivity.BackHandler() {
            @Override
            public boolean consumeBackPress() {
                return handleBack();
            }
        });

        resumed = true;

        if (pendingSearch) {
            // Uses the box's current text rather than the text present when the search was
            // deferred, so the latest input wins.
            startSearch(searchEdit.getText().toString());
            pendingSearch = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * onResume also runs each time the page becomes visible, so it can run several times per
     * lifecycle resume; each run re-registers the back handler and, in terminal mode, reloads the
     * list.
     */
    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        super.setUserVisibleHint(isFragmentVisible);
        if (isFragmentVisible && this.getUserVisibleHint()) {
            onResume();
        }
    }

    /**
     * Before onResume it only records that a search is pending. Afterwards it shows the holder,
     * adds SearchBoardFragment into searchResultFragmentHolder the first time, and forwards every
     * later keyword to that same instance.
     */
    private void startSearch(String keyword) {
        Logger.logVerbose("DISC", "startSearch ");
        if (!resumed) {
            Logger.logVerbose("DISC", "wait onResume to search ");
            pendingSearch = true;
        } else {
            searchResultHolder.setVisibility(View.VISIBLE);
            if (searchFragment == null) {
                searchFragment = new SearchBoardFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.searchResultFragmentHolder, searchFragment);
                transaction.commit();
            }

            searchFragment.search(keyword);
        }
    }

    /**
     * Runs after onCreateView, so the views used here already exist; the radio buttons are looked
     * up in the activity's layout, not in this fragment's view.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        resumed = false;
        Logger.logVerbose("DISC", "DiscoveryFragment onActivityCreated ");

        categoryAdapter = new CategoryAdapter();
        boardListAdapter = new BoardListAdapter();

        RadioGroup radioGroup = (RadioGroup) getActivity().findViewById(R.id.categoryType);
        RadioButton radioNew = (RadioButton) getActivity().findViewById(R.id.radioNewCategory);
        RadioButton radioOld = (RadioButton) getActivity().findViewById(R.id.radioPTTCategory);

        // setChecked runs before the change listener is attached below, so this initial choice
        // does not write the preference back.
        if (AppPreferences.getInstance().isUsePTTopiaCategory()) {
            showBoardList();
            radioNew.setChecked(true);
            setCategoryMode(true);
        } else {
            radioOld.setChecked(true);
            setCategoryMode(false);
        }

        radioNew.setVisibility(View.VISIBLE);
        // This is the AppPreferences from the settings package, not the imported storage one. Any
        // type other than "ptt" hides the grouped option and forces terminal mode.
        if(!com.velvelor.breezeptt.settings.AppPreferences.getInstance().getPttType().equals("ptt")){
            radioNew.setVisibility(View.GONE);
            // If the preference above already chose terminal mode, this issues a second
            // loadCategories; the abortGroup at its start drops the first queued ShowStateCommand,
            // so only one result lands.
            setCategoryMode(false);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioNewCategory) {
                    AppPreferences.getInstance().setUsePTTopiaCategory(true);
                    setCategoryMode(true);
                } else {
                    AppPreferences.getInstance().setUsePTTopiaCategory(false);
                    setCategoryMode(false);
                }
            }
        });

        // Going through the text watcher, the empty-text branch hides any search overlay and, in
        // terminal mode, reloads the list.
        searchEdit.setText("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logVerbose("DISC", "DiscoveryFragment onCreateView ");

        View view = inflater.inflate(R.layout.categorylist, null);
        categoryList = ((RecyclerView) view.findViewById(R.id.listView));
        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        categoryList.setLayoutManager(mLayoutManager);
        loadingIcon = ((ProgressBar) view.findViewById(R.id.loading_icon));
        searchEdit = ((EditText) view.findViewById(R.id.searchEdit));
        searchResultHolder = ((FrameLayout) view.findViewById(R.id.searchResultFragmentHolder));

        // Every edit re-runs the search with the whole text, and an empty box closes the overlay.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {


                if (s.length() == 0) {
                    hideSearchResults();
                } else {
                    startSearch(s.toString());
                }
            }
        });

        // Hides the soft keyboard whenever the search box loses focus.
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Returns a new list with a synthetic back row first and the given boards after it, leaving
     * the input unchanged. For example, [A, B] becomes [back, A, B], so the board at adapter
     * position 1 is A.
     */
    private ArrayList<PTTBoard> withBackItem(List<PTTBoard> boards) {
        ArrayList<PTTBoard> newList = new ArrayList<>();
        PTTBoard backItem = new PTTBoard();
        backItem.setName("返回上一層");
        backItem.setIsBackItem();
        newList.add(backItem);
        newList.addAll(boards);

        return newList;
    }

    /**
     * If favorites are unchanged, the task runs synchronously. Otherwise it queues LeaveCommand,
     * then ListNavigationCommand; the returned list is stored in FavoriteBoardManager as a shallow
     * clone, marked complete, and only then is the task run, from the command callback.
     */
    private void runAfterFavoriteSync(final Runnable task) {
        if (!FavoriteBoardManager.getInst().isFavoriteChanged()) {
            task.run();
        } else {
            LeaveCommand leaveCommand = new LeaveCommand();
            PttCommand listCommand = new ListNavigationCommand();
            CommandQueue.getInstance().enqueueInGroup(leaveCommand, PttCommand.CommandGroup.CATEGORY);
            CommandQueue.getInstance().enqueueInGroup(listCommand, PttCommand.CommandGroup.CATEGORY);
            CommandQueue.getInstance().process();

            listCommand.setListener(new PttCommand.CommandListener() {
                @Override
                public void onCompleted(Object object) {
                    ArrayList<PTTBoard> list = (ArrayList<PTTBoard>) object;
                    FavoriteBoardManager.getInst().setBoardList((ArrayList<PTTBoard>) list.clone());
                    FavoriteBoardManager.getInst().setBoardsComplete();
                    task.run();
                }
            });
        }
    }

    /**
     * Shows the terminal's listing; setBoards replaces the list by reference, so callers follow it
     * with notifyDataSetChanged.
     */
    class BoardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<PTTBoard> boards = new ArrayList<>();

        public void setBoards(List<PTTBoard> list) {
            boards = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Type 0 uses the plain name/description row and type 1 uses the favorite row.
            // getItemViewType below returns 0 for every position, so rows are bound as
            // BoardHolder.
            if (viewType == 0) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.simple_board_item, parent, false);
                return new BoardHolder(view);
            } else if (viewType == 1) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.favorite_item, parent, false);
                return new BoardViewHolder(view, BoardViewHolder.BoardListType.OLDCATEGORY);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            PTTBoard board = boards.get(position);
            if (holder instanceof BoardHolder) {
                BoardHolder nameHolder = (BoardHolder) holder;
                nameHolder.nameView.setText(board.getName());
                nameHolder.descView.setText(board.getDescription());
            } else if (holder instanceof BoardViewHolder) {
                BoardViewHolder favoriteHolder = (BoardViewHolder) holder;
                favoriteHolder.bind(getActivity(), board);
            }
        }

        @Override
        public int getItemCount() {
            return boards.size();

        }

        public PTTBoard getBoard(int position) {
            return boards.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            PTTBoard board = boards.get(position);
            return 0;
        }

        /**
         * Only consumes Back inside a folder; the reload happens asynchronously in goBack.
         */
        public boolean goBackIfNested() {

            if (!currentCategory.equals("root")) {
                goBack();
                return true;
            }

            return false;
        }
    }

    /**
     * Attached to each board row of CategoryAdapter. Both actions queue terminal commands, then
     * update the row's favorite flag, refresh whichever adapter is active, and tell
     * FavoriteBoardManager that favorites changed.
     */
    private BoardViewHolder.FavoriteListener boardActionListener = new BoardViewHolder.FavoriteListener() {
        @Override
        public void onAddToFavorites(PTTBoard board) {
            // The command is queued under the board's name; the local favorite state changes only
            // when it completes.
            FirebaseEvents.logAddFavoriteInTop(board.getName());
            PttCommand command = new FavoriteBoardCommand(board.getName());
            CommandQueue.getInstance().enqueueInGroup(command, PttCommand.CommandGroup.CATEGORY);
            CommandQueue.getInstance().process();
            command.setListener(new PttCommand.CommandListener() {
                @Override
                public void onCompleted(Object object) {
                    board.setFavorite(true);
                    FavoriteBoardManager.getInst().addBoard(board);
                    if (newCategoryMode) {
                        categoryAdapter.notifyDataSetChanged();
                    } else {
                        boardListAdapter.notifyDataSetChanged();
                    }
                    FavoriteBoardManager.getInst().notifyFavotiteChange();

                }
            });
        }

        @Override
        public void onRemoveFromFavorites(PTTBoard board) {
            FirebaseEvents.logRemoveFavoriteInTop(board.getName());

            // Deleting needs the favorite entry's id, so the favorite list is synced first; if the
            // board is not in it, the lookup returns null and nothing is sent.
            runAfterFavoriteSync(new Runnable() {
                @Override
                public void run() {

                    PTTBoard favoriteBoard = FavoriteBoardManager.getInst().getFavoriteBoard(board.getName());

                    if (favoriteBoard == null) return;

                    LeaveCommand leaveCommand = new LeaveCommand();

                    // LeaveCommand is queued ahead of the delete so both run in this order in the
                    // CATEGORY group.
                    PttCommand command = new DeleteFavoriteAction(favoriteBoard.getId(), board.getName());
                    CommandQueue.getInstance().enqueueInGroup(leaveCommand, PttCommand.CommandGroup.CATEGORY);
                    CommandQueue.getInstance().enqueueInGroup(command, PttCommand.CommandGroup.CATEGORY);

                    CommandQueue.getInstance().process();
                    command.setListener(new PttCommand.CommandListener() {
                        @Override
                        public void onCompleted(Object object) {
                            board.setFavorite(false);

                            if (newCategoryMode) {
                                categoryAdapter.notifyDataSetChanged();
                            } else {
                                boardListAdapter.notifyDataSetChanged();
                            }
                            FavoriteBoardManager.getInst().notifyFavotiteChange();

                        }
                    });
                }
            });
        }
    };

    /**
     * Either lists the fixed groups, one row each, or lists one selected group's boards under a
     * title row at position 0. boardNames and selectedGroup describe the open group and are used
     * only while showingGroups is false.
     */
    public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        boolean showingGroups = true;
        private List<BoardAliases> groups = new ArrayList<>();
        private String[] boardNames;
        private BoardAliases selectedGroup;

        private CategoryAdapter() {
            // Each group pairs a heading with board ids; the ids are shown in array order, and the
            // first four also form the group row's preview.
            groups.add(new BoardAliases("兩性/聯誼", new String[]{"WomenTalk", "Boy-Girl", "sex", "AllTogether", "Wanted", "feminine_sex", "LGBT_SEX", "gay", "lesbian", "CATCH", "MenTalk", "Beauty"}));
            groups.add(new BoardAliases("工作/人生計畫", new String[]{"Tech_Job", "Soft_Job", "job", "Salary", "part-time", "StudyGroup", "PublicServan", "Examination", "Gov_owned"}));

            groups.add(new BoardAliases("婚姻/家庭", new String[]{"marriage", "GetMarry", "BabyMother"}));
            groups.add(new BoardAliases("美容/健身", new String[]{"MakeUp", "BeautySalon", "MuscleBeach", "FITNESS", "hairdo"}));
            groups.add(new BoardAliases("動漫", new String[]{"C_Chat", "PokeMon", "ONE_PIECE", "AC_IN", "KanColle", "Suckcomic"}));

            groups.add(new BoardAliases("運動", new String[]{"NBA", "Baseball", "Elephants", "MLB", "Tennis"}));
            groups.add(new BoardAliases("電玩", new String[]{"LoL", "WOW", "Hearthstone", "PlayStation", "PokemonGO", "ToS", "OverWatch", "StarCraft", "DIABLO"}));
            groups.add(new BoardAliases("3C/汽車", new String[]{"MobileComm", "iPhone", "Headphone", "car", "DSLR", "DC_SALE"}));

            groups.add(new BoardAliases("血拼/旅遊/吃喝", new String[]{"Japan_travel", "Points", "Korea_Travel", "Food"}));
            groups.add(new BoardAliases("財務/投資", new String[]{"Stock", "Insurance", "Option", "ForeignEX", "fund"}));
            groups.add(new BoardAliases("談天說地", new String[]{"StupidClown", "marvel", "Zastrology", "Militarylife"}));

            groups.add(new BoardAliases("娛樂", new String[]{"KoreaDrama", "KR_Entertain", "TW_Entertain", "KoreaStar", "Japandrama", "TaiwanDrama", "KoreanPop", "JP_Entertain"}));

            groups.add(new BoardAliases("地方看板", new String[]{"Tainan", "Kaohsiung", "TaichungBun", "Hsinchu", "Chiayi", "ChangHua", "BigBanciao", "ShuangHe", "HsinChuang", "BigSanchung", "Neihu", "ChungLi", "Taoyuan", "Keelung", "Miaoli", "Yunlin", "PingTung", "Hualien", "I-Lan", "Taitung"}));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Type 1 is a group row, type 2 is the title row with a back image, and type 3 is a
            // board row with favorite controls; these match getItemViewType.
            if (viewType == 1) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.simple_board_item, parent, false);
                return new BoardHolder(view);
            } else if (viewType == 2) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.title_with_backbtn, parent, false);
                return new TitleHolder(view);
            } else if (viewType == 3) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.favorite_item, parent, false);
                return new BoardViewHolder(view, BoardViewHolder.BoardListType.NEWCATEGORY);
            } else {
                return null;
            }
        }

        @Override
        public int getItemCount() {

            if (showingGroups) {
                return groups.size();
            } else {
                // One extra row for the title: a group of 3 boards gives 4 rows, with positions 1
                // to 3 showing boardNames[0] to boardNames[2].
                return boardNames.length + 1;
            }
        }

        @Override
        public int getItemViewType(int position) {

            if (showingGroups) {
                return 1;
            } else {

                if (position == 0) {
                    return 2;
                } else {
                    return 3;
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            if (showingGroups) {
                BoardHolder boardHolder = (BoardHolder) holder;
                // The group heading is bolded across its full length.
                SpannableString name = new SpannableString(groups.get(position).getName());
                name.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                boardHolder.nameView.setText(name);
                final String[] aliases = groups.get(position).getAliases();
                String text = "";
                boolean first = true;
                // Preview at most the first four boards of the group.
                for (int i = 0; i < aliases.length; i++) {
                    if (i > 3) break;
                    if (!first) {
                        text += " / ";
                    }

                    first = false;
                    String boardID = aliases[i];
                    // Each preview entry is the display name that BoardCoverCache gives for the
                    // id.
                    String boardName = BoardCoverCache.getBoardName(boardID);
                    text += boardName;
                }

                // The trailing dots are added whatever the group's size; a 3-board group previews
                // as "a / b / c ... ".
                text += " ... ";

                boardHolder.descView.setText(text);
                // Replaces the click listener that BoardHolder's constructor set, so group rows
                // never reach boardListAdapter.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The group's boards are shown at once with the favorite flags known now,
                        // then rebound after the favorite sync so the flags match the synced list.
                        // position is the one captured at bind time.
                        showingGroups = false;
                        boardNames = aliases;
                        selectedGroup = groups.get(position);
                        notifyDataSetChanged();
                        categoryList.scrollToPosition(0);

                        runAfterFavoriteSync(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                        FirebaseEvents.logUseNewCategoryPage();

                    }
                });
            } else {
                if (position == 0) {
                    TitleHolder titleHolder = (TitleHolder) holder;
                    SpannableString name = new SpannableString(selectedGroup.getName());
                    name.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    titleHolder.titleView.setText(name);

                    // Tapping the title returns to the groups, like backToGroups, and also logs
                    // the page use.
                    titleHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showingGroups = true;
                            boardNames = null;
                            notifyDataSetChanged();
                            categoryList.scrollToPosition(0);
                            FirebaseEvents.logUseNewCategoryPage();


                        }
                    });

                    return;
                }
                BoardViewHolder favoriteHolder = (BoardViewHolder) holder;
                // position - 1 skips the title row. A fresh PTTBoard is built on each bind, with
                // the id as both name and description and the favorite flag read from
                // FavoriteBoardManager.
                String boardName = boardNames[position - 1];
                PTTBoard board = new PTTBoard();
                board.setName(boardName);
                board.setDescription(boardName);
                board.setFavorite(FavoriteBoardManager.getInst().isBoardFavorite(board.getName()));
                favoriteHolder.setListener(boardActionListener);
                favoriteHolder.bind(getActivity(), board);

            }
        }

        /**
         * Returns false when already at the groups, so a Back press passes through to the
         * activity.
         */
        public boolean backToGroups() {
            if (showingGroups) {
                return false;
            } else {
                showingGroups = true;
                boardNames = null;
                notifyDataSetChanged();
                categoryList.scrollToPosition(0);
                return true;
            }
        }

        /**
         * Only sets the flag; setCategoryMode swaps the adapter right after, and setAdapter
         * rebinds every row.
         */
        public void setShowingGroups(boolean showingGroups) {
            this.showingGroups = showingGroups;
        }
    }

    /**
     * ItemCommand enters the named item, then BoardListCommand2 reads its listing. Both partial
     * and final results are shown with the back row, so long listings fill in as they arrive.
     * currentCategory changes only when the enter step succeeds; on failure the list is shown
     * again and a short toast appears.
     */
    private void openBoard(final String categoryName) {
        showLoadingDelayed();

        PttCommand openCommand = new ItemCommand(categoryName);

        openCommand.setListener(new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object object) {

                currentCategory = categoryName;
            }

            @Override
            public void onError(PttCommand.ErrorCode errorCode, String message) {
                showBoardList();
                ToastUtil.show(getActivity(), "此項目無內容", Toast.LENGTH_SHORT);
            }
        });

        PttCommand listCommand = new BoardListCommand2();
        listCommand.setListener(new PttCommand.CommandListener() {
            @Override
            public void onCompleted(Object object) {

                if (boardListAdapter != null) {
                    List<PTTBoard> boards = (List) object;
                    boards = withBackItem(boards);
                    showBoardList();
                    boardListAdapter.setBoards(boards);
                    boardListAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onPartial(Object object) {
                if (boardListAdapter != null) {

                    List<PTTBoard> boards = (List) object;
                    boards = withBackItem(boards);
                    showBoardList();
                    boardListAdapter.setBoards(boards);
                    boardListAdapter.notifyDataSetChanged();
                }
            }
        });

        CommandQueue.getInstance().enqueueInGroup(openCommand, PttCommand.CommandGroup.CATEGORY);
        CommandQueue.getInstance().enqueueInGroup(listCommand, PttCommand.CommandGroup.CATEGORY);
        CommandQueue.getInstance().process();
    }

    /**
     * Row holding the back image and the title of the open group in CategoryAdapter.
     */
    class TitleHolder extends RecyclerView.ViewHolder {

        ImageView backView;
        TextView titleView;

        public TitleHolder(View itemView) {
            super(itemView);
            backView = (ImageView) itemView.findViewById(R.id.imgBack);
            titleView = (TextView) itemView.findViewById(R.id.txtTitle);
        }
    }

    /**
     * Row with a name and a description. Its constructor's click handler reads boardListAdapter,
     * so it only serves terminal-mode rows; CategoryAdapter replaces it on group rows.
     */
    class BoardHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView descView;

        public BoardHolder(View itemView) {
            super(itemView);
            nameView = ((TextView) itemView.findViewById(R.id.board_name));
            descView = ((TextView) itemView.findViewById(R.id.board_desc));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // NO_POSITION means the row is being removed or its layout is pending, so the
                    // tap is ignored.
                    if (position == RecyclerView.NO_POSITION) return;

                    FirebaseEvents.logUseCategoryPage();
                    PTTBoard board = boardListAdapter.getBoard(position);
                    // Folders open as a deeper level, and the synthetic back row steps up one
                    // level; any other entry is treated as a board.
                    if (board.isFolder()) {
                        openBoard(board.getName());
                    } else if (board.isBackItem()) {
                        goBack();
                    } else {
                        // The anchored pattern accepts only ASCII letters, digits and hyphens
                        // across the whole name, so a name with any other character takes the
                        // numbered path.
                        Pattern r = Pattern.compile("^[a-zA-Z0-9\\-]*$");

                        String boardName = board.getName();
                        Matcher m = r.matcher(boardName);
                        // Plain board names with a small id open directly; otherwise the entry is selected by its number first.
                        if (m.find() && board.getId() <= 11) {
                            Intent intent = new Intent(getActivity(), BoardViewActivity.class);
                            intent.putExtra("board", boardName);
                            getActivity().startActivity(intent);
                        } else {

                            // Selects the entry by its id on the terminal, and opens the board
                            // view only when the resulting state is a board's article list, using
                            // that state's label as the board name.
                            PttCommand numberCommand = new SendNumberCommand(board.getId());
                            numberCommand.setListener(new PttCommand.CommandListener() {
                                @Override
                                public void onCompleted(Object object) {
                                    if (object instanceof BoardArticlesListState) {
                                        BoardArticlesListState listState = (BoardArticlesListState) object;
                                        Intent intent = new Intent(getActivity(), BoardViewActivity.class);
                                        intent.putExtra("board", listState.getLabel());
                                        getActivity().startActivity(intent);
                                    }
                                }
                            });
                            CommandQueue.getInstance().enqueueInGroup(numberCommand, PttCommand.CommandGroup.CATEGORY);
                            CommandQueue.getInstance().process();

                        }

                    }
                }
            });
        }
    }


}
