/*
 * Shows one level of a board's essence menu, addressed by a board name and a dash-separated
 * sequence of item ids taken from the launching intent. On create it queues a search task and then
 * a list task in the BOARD command group. If the search reports progress status 1, the article
 * screen opens and this screen closes; otherwise the list task fills `items` and the adapter
 * redraws. Tapping a row searches the child sequence and either opens an article or starts another
 * instance of this activity one level deeper. Going back goes through finish(), which may reopen
 * the parent level depending on the launch flags.
 */
package com.velvelor.breezeptt.boardEssence

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.velvelor.breezeptt.Big5Encoder
import com.velvelor.breezeptt.state.BoardEssenseState
import com.velvelor.breezeptt.R
import com.velvelor.breezeptt.ViewIds
import com.velvelor.breezeptt.UI.CatchExceptionLinearLayoutManager
import com.velvelor.breezeptt.base.PermissionAwareActivity
import com.velvelor.breezeptt.ansi.AnsiTextUtils
import com.velvelor.breezeptt.ansi.ToastUtil
import com.velvelor.breezeptt.articleView.ArticleViewActivity
import com.velvelor.breezeptt.boards.BoardCoverCache
import com.velvelor.breezeptt.command.BoardEssenceTask
import com.velvelor.breezeptt.command.CommandQueue
import com.velvelor.breezeptt.command.EssenceSearchTask
import com.velvelor.breezeptt.command.PttCommand
import com.velvelor.breezeptt.model.EssenceItem
import com.velvelor.breezeptt.terminal.Terminal

class BoardEssenceActivity : PermissionAwareActivity() {

    /**
     * Read from the required "boardName" extra; the `!!` in onCreate throws if that extra is
     * absent.
     */
    lateinit var boardName: String
    /**
     * Path of item ids from the board's essence root, where an empty list means the root; an extra
     * such as "1-3" becomes [1, 3].
     */
    lateinit var sequence: List<Int>
    lateinit var essenseListAdapter: EssenceListAdapter
    /**
     * Replaced as a whole by the list task's partial and completed callbacks and cleared only in
     * loadEssenceList; the adapter reads this property on every call, so a replacement plus a
     * notify is enough to redraw.
     */
    var items = ArrayList<EssenceItem>()
    /**
     * Passed to every task this screen queues for its own level; it is empty when the "title"
     * extra is absent.
     */
    private var title = ""
    /**
     * When true, leaving a non-root level asks whether to go up one level or end the essence
     * screens.
     */
    var launchByEssenceLink = false
    /**
     * 為 true 時，返回會開啟上一層精華區
     */
    var startPrevLevelWhenBack = false
    /**
     * 用於高亮顯示當前選中精華區
     */
    var selectedItemId = 0
        /**
         * Written only in loadArticle; rows whose id matches are drawn in yellow by bindItem.
         */
        private set
    private var infoSwitch: SwitchCompat? = null

    /**
     * 載入中狀態旗標，用於防止 item 被重複點擊。
     */
    var isLoading = false
        /**
         * Set to true at once by startLoading, so taps are blocked immediately, while the menu
         * change waits for the delayed runnable.
         */
        private set

    /**
     * 設為 true 時，finish() 直接結束，不回到上一層精華區。
     */
    var forceFinish = false

    /**
     * Switches the menu into loading mode only if loading is still set when the delay expires, so
     * loads that finish within 500 ms never show the spinner.
     */
    private val showLoadingRunnable = object : Runnable {
        override fun run() {
            if (isLoading) {
                setLoading(true)
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so the
     * runnable runs on that same thread.
     */
    private val h = Handler()
    /**
     * Removing any pending callback before posting keeps at most one delayed show queued, even
     * when loads start back to back.
     */
    private fun startLoading() {
        isLoading = true
        h.removeCallbacks(showLoadingRunnable)
        h.postDelayed(showLoadingRunnable, 500)
    }

    /**
     * Writes the flag shared by all instances, then rebinds every row so bindItem can recompute
     * column widths and info visibility.
     */
    private fun applyInfoMode(show: Boolean) {
        showInfo = show
        essenseListAdapter.notifyDataSetChanged()
    }

    /**
     * The search is queued before the list in the same BOARD group, so aborting that group from
     * the search's status 1 branch also drops the list task.
     */
    private fun loadEssenceList() {
        this.items.clear()
        // toMutableList gives each task its own copy of the sequence rather than this activity's
        // list.
        val essenseSearchCmd = EssenceSearchTask(this.boardName, this.sequence.toMutableList(), this.title)
        val essenseCmd = BoardEssenceTask(this.boardName, this.sequence.toMutableList(), this.title)
        essenseSearchCmd.setListener(object : PttCommand.CommandListener() {
            override fun onProgress(status: Int, data: Any?) {
                when (status) {
                    // Status 1 opens the article for the current sequence, aborts the remaining
                    // BOARD commands and sets forceFinish, so finish() closes this screen without
                    // reopening a parent level.
                    1 -> {
                        val intent = Intent(this@BoardEssenceActivity, ArticleViewActivity::class.java)
                        intent.putExtra("board", boardName)
                        intent.putExtra("essenceSequence", sequence.joinToString("-"))
                        startActivity(intent)
                        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARD)
                        forceFinish = true
                        finish()
                    }
                }
            }

            override fun onCompleted(data: Any?) {
                // Only non-root levels take their title from the terminal, and only while it is in
                // the essence state; the root keeps the board-name title set in onCreate.
                if (sequence.isNotEmpty() && Terminal.getInstance().pttState is BoardEssenseState) {
                    val state = Terminal.getInstance().pttState as BoardEssenseState
                    this@BoardEssenceActivity.setTitle(state.title)
                }
            }

            override fun onError(code: PttCommand.ErrorCode, message: String?) {
                when (code) {
                    // The dialog closes the screen when dismissed, and forceFinish keeps finish()
                    // from reopening a parent level.
                    PttCommand.ErrorCode.ITEM_NO_RESPONSE ->
                        AlertDialog.Builder(this@BoardEssenceActivity).setMessage("找不到此項目").setPositiveButton("OK", null)
                            .setOnDismissListener {
                                forceFinish = true
                                finish()
                            }
                            .create().show()
                    else -> {}
                }
            }
        })
        essenseCmd.setListener(object : PttCommand.CommandListener() {
            // Partial results replace the list and redraw while the task keeps running, so loading
            // stays set.
            override fun onPartial(data: Any?) {
                items = data as ArrayList<EssenceItem>
                essenseListAdapter.notifyDataSetChanged()
            }

            override fun onCompleted(data: Any?) {
                items = data as ArrayList<EssenceItem>
                // An empty result closes the screen with a message that depends on whether this is
                // the root; forceFinish is not set, so a non-root level still goes through the
                // parent-level logic in finish().
                if (items.size == 0) {
                    if (sequence.isEmpty()) {
                        ToastUtil.show(this@BoardEssenceActivity, "此看板尚無精華區", Toast.LENGTH_SHORT)
                    } else {
                        ToastUtil.show(this@BoardEssenceActivity, "《精華區》尚在吸取天地間的日月精華中...", Toast.LENGTH_SHORT)
                    }
                    finish()
                } else {
                    essenseListAdapter.notifyDataSetChanged()
                    // Loading is cleared only for a non-empty list, since the empty case closes
                    // the screen instead.
                    setLoading(false)
                }
            }
        })
        CommandQueue.getInstance().enqueueInGroup(essenseSearchCmd, PttCommand.CommandGroup.BOARD)
        CommandQueue.getInstance().enqueueInGroup(essenseCmd, PttCommand.CommandGroup.BOARD)
        CommandQueue.getInstance().process()
    }

    /**
     * Builds the child path without changing `sequence`; for [1, 3] and id 5 it returns "1-3-5".
     */
    fun appendSequenceId(id: Int): String {
        val seq: ArrayList<Int> = ArrayList()
        seq.addAll(sequence)
        seq.add(id)
        return seq.joinToString("-")
    }

    /**
     * Only a non-root level that was not force-finished takes one of the three branches below; the
     * root, or any forced finish, closes plainly.
     */
    override fun finish() {
        when {
            sequence.size >= 1 && !forceFinish -> {
                if (launchByEssenceLink) {
                    // Choosing to go up drops the last id, so [1, 3, 5] reopens as "1-3"; with [1]
                    // the string is empty and the next screen parses it as the root.
                    AlertDialog.Builder(this).setMessage("回精華區上一層還是結束精華區?")
                        .setPositiveButton("上一層") { _, _ ->
                            val baseIntent = Intent(this, BoardEssenceActivity::class.java)
                            val newSequence = sequence.subList(0, sequence.size - 1)
                            baseIntent.putExtra("boardName", boardName)
                            baseIntent.putExtra("sequence", newSequence.joinToString("-"))
                            baseIntent.putExtra("startPrevLevelWhenBack", true)
                            startActivity(baseIntent)
                            super.finish()
                        }
                        .setNegativeButton("結束精華區") { _, _ ->
                            super.finish()
                        }
                        .show()
                } else if (startPrevLevelWhenBack) {
                    // The parent opens with startPrevLevelWhenBack set, so each back press climbs
                    // one more level until the root, where the sequence is empty and finish()
                    // closes plainly.
                    super.finish()
                    val baseIntent = Intent(this, BoardEssenceActivity::class.java)
                    val newSequence = sequence.subList(0, sequence.size - 1)
                    baseIntent.putExtra("boardName", boardName)
                    baseIntent.putExtra("sequence", newSequence.joinToString("-"))
                    baseIntent.putExtra("startPrevLevelWhenBack", true)
                    startActivity(baseIntent)
                } else {
                    super.finish()
                }
            }
            else -> {
                super.finish()
            }
        }
    }

    /**
     * When the activity handles a configuration change itself, the menu is re-evaluated so the
     * switch hides in landscape, and rows are rebound so bindItem applies the new widths.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        invalidateOptionsMenu()
        essenseListAdapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnsiTextUtils.applyOrientation(this)
        boardName = intent.getStringExtra("boardName")!!
        title = intent.getStringExtra("title") ?: ""
        launchByEssenceLink = intent.getBooleanExtra("launchByEssenceLink", false)
        startPrevLevelWhenBack = intent.getBooleanExtra("startPrevLevelWhenBack", false)
        val sequenceStr = intent.getStringExtra("sequence")
        // A null or empty extra gives the root; each dash-separated part goes through toInt, so
        // any part that is not a number throws.
        sequence =
            if (TextUtils.isEmpty(sequenceStr)) ArrayList() else sequenceStr!!.split("-").map { it.toInt() }
        setContentView(R.layout.activity_board_essence)
        setSupportActionBar(findViewById(ViewIds.toolbar))
        setTitle(BoardCoverCache.getBoardName(boardName) + "精華區")
        if (sequence.isEmpty()) {
            // The subtitle shows the path, for example "z" at the root and "z-1-3" for sequence
            // 1-3.
            findViewById<Toolbar>(ViewIds.toolbar)!!.subtitle = "z"
        } else {
            findViewById<Toolbar>(ViewIds.toolbar)!!.subtitle = "z-" + sequenceStr
        }
        essenseListAdapter = EssenceListAdapter()
        val recyclerView = findViewById<RecyclerView>(ViewIds.recyclerView)!!
        recyclerView.layoutManager = CatchExceptionLinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.recyclerView)!!.adapter = essenseListAdapter
        // Loading starts before the tasks are queued, so taps are ignored from the first frame.
        startLoading()
        loadEssenceList()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_board_essence, menu)
        // The switch lives inside the menu item's action view; its listener writes the shared info
        // flag and redraws the rows.
        val actionView = menu!!.findItem(R.id.info_switch).actionView

        infoSwitch = actionView!!.findViewById(R.id.infoSwitch)
        infoSwitch?.setOnCheckedChangeListener { _, isChecked ->
            applyInfoMode(isChecked)
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val switchItem = menu!!.findItem(R.id.info_switch)
        val loadingItem = menu.findItem(R.id.loading)
        // While loading, the spinner replaces the switch; in landscape the switch stays hidden
        // because landscape rows never show the info line.
        if (isLoading) {
            switchItem.isVisible = false
            loadingItem.isVisible = true
        } else {
            loadingItem.isVisible = false
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                switchItem.isVisible = false
            } else {
                switchItem.isVisible = true
                // The switch is synced from the shared flag because another instance may have
                // changed it.
                infoSwitch?.isChecked = showInfo
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        AnsiTextUtils.applyOrientation(this)
        // Each resume, including the first one right after onCreate, queues only a search task for
        // this level with no listener, so its result is not used here.
        val essenseSearchCmd = EssenceSearchTask(this.boardName, this.sequence.toMutableList(), this.title)
        CommandQueue.getInstance().enqueueInGroup(essenseSearchCmd, PttCommand.CommandGroup.BOARD)
        CommandQueue.getInstance().process()
        essenseListAdapter.notifyDataSetChanged()
        // Resyncs the switch because the info flag is shared across instances and may have changed
        // while this one was hidden.
        infoSwitch?.isChecked = showInfo
    }

    /**
     * Cancelling the pending runnable first stops a delayed show from turning the spinner back on
     * after loading has been cleared; invalidateOptionsMenu reruns onPrepareOptionsMenu.
     */
    private fun setLoading(loading: Boolean) {
        h.removeCallbacks(showLoadingRunnable)
        isLoading = loading
        invalidateOptionsMenu()
    }

    /**
     * 開啟精華區項目：若為文章則開啟文章頁，否則以新的序列重新開啟精華區頁。
     */
    private fun loadArticle(item: EssenceItem) {
        // Taps made while any load is in progress are ignored.
        if (isLoading) return
        selectedItemId = item.id
        startLoading()
        val newSequence = ArrayList<Int>(sequence)
        newSequence.add(item.id)
        val cmd = EssenceSearchTask(this.boardName, newSequence, item.subject)
        cmd.setListener(object : PttCommand.CommandListener() {
            override fun onProgress(status: Int, data: Any?) {
                when (status) {
                    // Unlike the status 1 branch in loadEssenceList, this one does not finish the
                    // screen, so going back from the article returns to this list.
                    1 -> {
                        val intent = Intent(this@BoardEssenceActivity, ArticleViewActivity::class.java)
                        intent.putExtra("board", boardName)
                        intent.putExtra("title", item.subject)
                        intent.putExtra("essenceSequence", newSequence.joinToString("-"))
                        startActivity(intent)
                        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BOARD)
                    }
                }
            }

            override fun onCompleted(data: Any?) {
                // A completed search means the child is a menu, so another instance opens with the
                // child path, which is the same string as newSequence joined.
                reopenWithSequence(item.subject, appendSequenceId(item.id))
            }

            // Clearing loading here lets taps work again after the command is aborted.
            override fun onAborted(message: String) {
                super.onAborted(message)
                setLoading(false)
            }

            override fun onError(code: PttCommand.ErrorCode, message: String?) {
                when (code) {
                    PttCommand.ErrorCode.ITEM_NO_RESPONSE -> {
                        ToastUtil.show(this@BoardEssenceActivity, "此項目無內容", Toast.LENGTH_SHORT)
                    }
                    else -> {}
                }
                // Every error clears loading; only ITEM_NO_RESPONSE also shows a toast.
                setLoading(false)
            }
        })
        CommandQueue.getInstance().enqueueInGroup(cmd, PttCommand.CommandGroup.BOARD)
        CommandQueue.getInstance().process()
    }

    /**
     * This instance stays open, so going back returns here; the `sequence` parameter shadows the
     * field.
     */
    private fun reopenWithSequence(subject: String, sequence: String) {
        setLoading(false)
        val intent = Intent(this@BoardEssenceActivity, BoardEssenceActivity::class.java)
        intent.putExtra("boardName", boardName)
        intent.putExtra("sequence", sequence)
        intent.putExtra("title", subject)
        startActivity(intent)
    }

    inner class EssenceListAdapter : RecyclerView.Adapter<EssenceViewHolder>() {
        override fun onBindViewHolder(holder: EssenceViewHolder, position: Int) {
            val item = items[position]
            holder.bindItem(item)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EssenceViewHolder {
            val view = layoutInflater.inflate(R.layout.essense_item, parent, false)
            return EssenceViewHolder(view)
        }
    }

    /**
     * Each holder remembers the orientation and info mode it last sized for, so column widths are
     * reapplied only when one of them changes, not on every bind.
     */
    inner class EssenceViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        private val subjectView: TextView = rootView.findViewById(R.id.txtSubject)!!
        private val infoView: TextView = rootView.findViewById(R.id.txtInfo)!!

        //  追蹤上次顯示方向
        private var lastLandscape = false

        //  追蹤上次 showInfo 旗標，切換時重置
        private var lastInfoMode = false

        /**
         * Starts with portrait, compact widths, which matches the initial false values of
         * lastLandscape and lastInfoMode.
         */
        init {
            AnsiTextUtils.applyColumnSize(subjectView, 46)
            AnsiTextUtils.applyColumnSize(infoView, 70)

            subjectView.setTextColor(Color.WHITE)
            infoView.setTextColor(Color.GRAY)
        }

        fun bindItem(item: EssenceItem) {
            //  方向切換時才重置寬度
            val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            if (isLandscape != lastLandscape) {
                if (isLandscape) {
                    AnsiTextUtils.applyColumnSize(subjectView, 78)
                } else {
                    // On return to portrait this uses the width for the info mode last applied;
                    // the check that follows then corrects it if showInfo has changed in the
                    // meantime.
                    AnsiTextUtils.applyColumnSize(subjectView, if (lastInfoMode) 50 else 46)
                    AnsiTextUtils.applyColumnSize(infoView, 70)
                }
                lastLandscape = isLandscape
            }
            //  info 展開/收合時重置寬度
            if (!isLandscape && lastInfoMode != showInfo) {
                AnsiTextUtils.applyColumnSize(subjectView, if (showInfo) 50 else 46)
                lastInfoMode = showInfo
            }
            val isItemSelected = selectedItemId == item.id
            // Landscape rows show a single line with id, subject, editor and date, while portrait
            // rows without info show only the subject.
            if (isLandscape || !showInfo) {
                infoView.visibility = View.GONE
                if (isLandscape) {
                    //  id 補齊為 3 格寬
                    val paddedId = String.format("%3d", item.id)
                    //  編者名稱顯示寬度不足 12 時補空格
                    val paddedEditor = if (Big5Encoder.visualWidth(item.editor) < 12) {
                        // Pads to a visual width of 12 only when the visual width is under 12.
                        // Longer names are left as they are.
                        item.editor + " ".repeat(12 - Big5Encoder.visualWidth(item.editor))
                    } else {
                        item.editor
                    }
                    subjectView.text = "$paddedId ${item.subject} $paddedEditor ${item.date}"
                } else {
                    subjectView.text = item.subject
                }
            } else {
                infoView.visibility = View.VISIBLE
                // For ids of one or two digits a space is appended after the padded id, so 7
                // becomes " 7 " before the subject.
                val paddedId = String.format("%2d", item.id)
                subjectView.text = (if (paddedId.length > 2) paddedId else "$paddedId ") + item.subject
                infoView.text = "${item.editor} ${item.date}"
            }
            // The color must be reset in both cases because holders are reused for other rows.
            if (isItemSelected) {
                subjectView.setTextColor(Color.parseColor("#FFFD92"))
            } else {
                subjectView.setTextColor(Color.WHITE)
            }
            // The listener is rebound on every bind so a reused holder opens its current item.
            itemView.setOnClickListener {
                loadArticle(item)
            }
        }
    }

    companion object {
        // info 切換狀態，所有實例共用
        var showInfo = false
            private set
    }
}
