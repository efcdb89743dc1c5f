/*
 * Shows a board's articles as a vertical list, with a horizontal strip of each article's images in
 * every row. BeautyListPresenter loads articles page by page and reports back through
 * itemListener, which feeds BeautyItemAdapter. When the adapter binds a row it asks the presenter
 * to fetch that article if it has not been fetched yet, and it asks for the next page when a row
 * near the end is bound. Each image is loaded with Fresco. Once the final image is set, a
 * background face detection picks a crop focus point, which is cached on the ImageItem as a
 * fraction of the bitmap size. Search, refresh and a non-cancelled return from posting all clear
 * the list and reset emptyResultCount before loading again, and commands in the BEAUTY_GALLERY
 * group are aborted on destroy and before posting.
 */
package com.velvelor.breezeptt.beauty

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Animatable
import android.media.FaceDetector
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.common.RotationOptions
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.material.chip.Chip
import com.velvelor.breezeptt.BoardViewActivity
import com.velvelor.breezeptt.R
import com.velvelor.breezeptt.UI.ArcProgressDrawable
import com.velvelor.breezeptt.UI.CatchExceptionLinearLayoutManager
import com.velvelor.breezeptt.base.PttBaseActivity
import com.velvelor.breezeptt.analytics.FirebaseEvents
import com.velvelor.breezeptt.ansi.AnsiTextUtils
import com.velvelor.breezeptt.ansi.BackgroundExecutor
import com.velvelor.breezeptt.ansi.ColorUtils
import com.velvelor.breezeptt.ansi.ImageViewerHelper
import com.velvelor.breezeptt.ansi.Logger
import com.velvelor.breezeptt.articleView.ArticleViewActivity
import com.velvelor.breezeptt.boardEssence.BoardEssenceActivity
import com.velvelor.breezeptt.boards.BoardCoverCache
import com.velvelor.breezeptt.command.BoardEnterAction
import com.velvelor.breezeptt.command.CommandQueue
import com.velvelor.breezeptt.command.EnterBoardCommand
import com.velvelor.breezeptt.command.PttCommand
import com.velvelor.breezeptt.home.BeautyListPresenter
import com.velvelor.breezeptt.home.BeautyListView
import com.velvelor.breezeptt.model.BeautyItem
import com.velvelor.breezeptt.model.ImageItem
import com.velvelor.breezeptt.storage.AppPreferences
import com.velvelor.breezeptt.terminal_mode.TerminalModeActivity


class BeautyGalleryActivity : PttBaseActivity() {

    /**
     * Request code for the new-article screen that postArticle starts; onActivityResult compares
     * against it to decide whether to reload after posting.
     */
    val requestCode = 1
    /**
     * Backing list handed to beautyItemAdapter in onCreate; the adapter adds to and removes from
     * this same list object.
     */
    private var beautyItems: ArrayList<BeautyItem> = ArrayList<BeautyItem>()

    lateinit var beautyDownloader : BeautyListPresenter
    /**
     * Presenter callbacks. A non-empty page is appended; an empty page asks for another page
     * unless the presenter reports the end or the empty-page cap is hit, e.g. counts 0, 1 and 2
     * each trigger one more downloadMore, while 3 stops.
     */
    private val itemListener: BeautyListView = object : BeautyListView {

        override fun onItemsLoaded(items: List<BeautyItem>, reachedEnd: Boolean) {

            if (items.size != 0) {
                beautyItemAdapter.addItems(items)
            } else {

                Logger.logVerbose(TAG,"onItemListAdded size=0, empty result,  hasReachEnd=" + reachedEnd)
                if (reachedEnd){
                    return
                }

                // This cap counts empty pages since the last load: resetAndReload() and
                // searchByPushCount() set emptyResultCount back to zero.
                if (emptyResultCount>=3){
                    Logger.logVerbose(TAG,"getMoreDueToEmptyResultCount >=3 not download more")
                    return
                }

                emptyResultCount++

                beautyDownloader.downloadMore()
            }


        }

        // An article that turns out to have no images is removed from the list; otherwise only its
        // row is rebound so the fetched title and images appear.
        override fun onItemSelected(item: BeautyItem) {
            if (item.imageItems.size == 0) {
                beautyItemAdapter.removeItem(item)
            } else {
                beautyItemAdapter.refreshItem(item)
            }
        }

        // Answers onRefresh with a message dialog whose OK button closes the gallery.
        override fun onRefresh() {
            AlertDialog.Builder(this@BeautyGalleryActivity)
                .setMessage("表特版隱板中")
                .setPositiveButton("OK") { _, _ ->
                    this@BeautyGalleryActivity.finish()
                }
                .create().show()
        }
    }

    /**
     * Row for one article; each holder owns a horizontal image adapter that is reused and refilled
     * on every bind.
     */
    inner class BeautyItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView
        private val articleIdView: TextView
        private val dateView: TextView
        private val authorView: TextView

        private val pushCountView: TextView
        private val recyclerView: RecyclerView
        private val imageAdapter: BeautyImageAdapter


        init {
            titleView = itemView.findViewById<View>(R.id.txtTitle) as TextView
            pushCountView = itemView.findViewById<View>(R.id.txtPushCount) as TextView
            articleIdView = itemView.findViewById<View>(R.id.txtArticleID) as TextView
            dateView = itemView.findViewById<View>(R.id.txtDate) as TextView
            authorView = itemView.findViewById<View>(R.id.txtAuthor) as TextView
            recyclerView = itemView.findViewById<View>(R.id.recyclerView) as RecyclerView
            // Starts empty; bindItem fills it through setItems once the article is fetched.
            imageAdapter = BeautyImageAdapter(emptyList())

            recyclerView.layoutManager = LinearLayoutManager(this@BeautyGalleryActivity,
                LinearLayoutManager.HORIZONTAL, false)
            recyclerView.adapter = imageAdapter
        }

        fun bindItem(item: BeautyItem) {
            Logger.logVerbose(TAG, "bindView " + item.title)

            // An unfetched article shows a loading title and clears the image strip, so a recycled
            // row does not keep the previous article's images, and asks the presenter to fetch it;
            // each bind of a still-unfetched item repeats that request.
            if (!item.fetched) {
                titleView.text = "讀取中..."
                pushCountView.text = ""
                imageAdapter.setItems(emptyList())
                beautyDownloader.fetchBeautyArticle(item)
            } else {

                titleView.text = item.title
                pushCountView.text = item.pushCount
                ColorUtils.setRateColor(pushCountView, item.pushCount, Color.parseColor("#DDDDDD"));

                val articleIdentifier = item.articleIdentifier
                // If articleIdentifier is null, the safe call yields null and toString() puts the
                // text null in the view.
                articleIdView.text = articleIdentifier?.articleNumber.toString()
                authorView.text = item.author
                dateView.text = item.date
                // Opening the article needs board name, search criteria and article number, all
                // read from articleIdentifier with a non-null assertion.
                titleView.setOnClickListener {
                    val intent = Intent(this@BeautyGalleryActivity, ArticleViewActivity::class.java)
                    intent.putExtra("board", item.articleIdentifier!!.boardName)
                    intent.putExtra("searchCriteria", item.articleIdentifier!!.searchCriteria)
                    intent.putExtra("articleID", item.articleIdentifier!!.articleNumber)
                    startActivity(intent)
                }

                itemView.setOnClickListener(View.OnClickListener {

                    if (item.imageItems.size == 0) {
                        return@OnClickListener
                    }

                    // Rotate the list so that the currently shown photo comes first
                    val toShowItems: MutableList<String> =
                        java.util.ArrayList<String>(item.imageItems.size)
                    // Example: with 4 images and currentPhotoIndex 2, the order is 2, 3, 0, 1, so
                    // the viewer opening at index 0 starts on the photo currently shown.
                    var startIndex: Int = item.currentPhotoIndex
                    for (i in 0 until item.imageItems.size) {
                        toShowItems.add(item.imageItems[startIndex].url)
                        startIndex++
                        startIndex %= item.imageItems.size
                    }

                    ImageViewerHelper.createImageViewer(
                        this@BeautyGalleryActivity,
                        item.articleIdentifier,
                        toShowItems,
                        0,
                        item.title,
                        item.pushCount,
                        true
                    )
                })

                // Only a non-empty list replaces the strip's contents; an empty list leaves
                // whatever the strip already held.
                if (item.imageItems != null && item.imageItems.size != 0) {
                    imageAdapter.setItems(item.imageItems)
                }
            }
        }
    }

    /**
     * Push-count filter dialog. The search button parses the label text, while each chip searches
     * with its fixed value and closes the dialog at once.
     */
    fun showSearchDialog() {

        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.search_push_dialog, null)
        val txtPushCount = dialogView.findViewById<TextView>(R.id.txtPushCount)!!
        val seekPushCount = dialogView.findViewById<SeekBar>(R.id.seekPushCount)!!
        val chip10 = dialogView.findViewById<Chip>(R.id.chip_10)!!
        val chip30 = dialogView.findViewById<Chip>(R.id.chip_30)!!
        val chip50 = dialogView.findViewById<Chip>(R.id.chip_50)!!
        val chip100 = dialogView.findViewById<Chip>(R.id.chip_100)!!
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setPositiveButton("搜尋"){dialog,which ->
                searchByPushCount(txtPushCount.text.toString().toInt())
            }
            .setNegativeButton("取消", null)
            .create()

        dialog.show()

        // Label and seek bar both start at 10, so pressing search without touching the bar
        // searches for 10.
        txtPushCount.text = 10.toString()
        seekPushCount.progress = 10
        // Only user drags update the label, so the label always shows the value the search button
        // will parse.
        seekPushCount.setOnSeekBarChangeListener(PushCountSeekListener(txtPushCount))
        chip10.setOnClickListener {
            searchByPushCount(10)
            dialog.dismiss()
        }
        chip30.setOnClickListener {
            searchByPushCount(30)
            dialog.dismiss()
        }
        chip50.setOnClickListener {
            searchByPushCount(50)
            dialog.dismiss()
        }
        chip100.setOnClickListener {
            searchByPushCount(100)
            dialog.dismiss()
        }

    }

    /**
     * Adapter over the activity's beautyItems list. getItemCount treats a null list as empty, but
     * every other method asserts it is non-null.
     */
    inner class BeautyItemAdapter(private var beautyItems: ArrayList<BeautyItem>?) :
        RecyclerView.Adapter<BeautyItemViewHolder>() {

        /**
         * Notifies just the appended range; e.g. with 10 rows and 5 new items it reports an insert
         * at position 10 with count 5.
         */
        fun addItems(toAddItems: List<BeautyItem>) {
            val startPosition = beautyItems!!.size
            beautyItems!!.addAll(toAddItems)
            notifyItemRangeInserted(startPosition, toAddItems.size)
        }

        override fun getItemCount(): Int {
            return if (beautyItems == null) 0 else beautyItems!!.size
        }

        /**
         * Clearing everything needs a full notifyDataSetChanged, since no single range describes
         * the change.
         */
        fun clearItems() {
            Logger.logVerbose(TAG, "BeautyItemAdapter.resetItems")
            beautyItems!!.clear()
            Logger.logVerbose(TAG, "notifyDataSetChanged size=" + getItemCount())
            notifyDataSetChanged()
        }

        fun removeItem(item: BeautyItem) {
            // The index is looked up before removal because notifyItemRemoved needs the old
            // position; an item not in the list is ignored.
            val index = beautyItems!!.indexOf(item)
            if (index != -1) {
                beautyItems!!.remove(item)
                notifyItemRemoved(index)
            }
        }

        fun refreshItem(item: BeautyItem) {

            val index = beautyItems!!.indexOf(item)
            if (index != -1) {
                notifyItemChanged(index)
            }

        }


        /**
         * Stable ids are enabled in onCreate and come from BeautyItem.hashCode, so a row's id
         * follows that item's hash code.
         */
        override fun getItemId(position: Int): Long {
            return beautyItems!![position].hashCode().toLong()
        }

        override fun onBindViewHolder(holder: BeautyItemViewHolder, position: Int) {
            Logger.logVerbose("HOME", "board onBindViewHolder")
            holder.bindItem(beautyItems!![position])

            // Load the next page before the end of the list is reached
            if (position >= getItemCount() - 6) {
                beautyDownloader.downloadMore()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BeautyItemViewHolder {
            Logger.logVerbose(TAG, "board onCreateViewHolder")
            val v = layoutInflater.inflate(R.layout.beauty_gallery_item, parent, false)
            return BeautyItemViewHolder(v)
        }
    }

    /**
     * Created in onCreate before the first load; itemListener uses it, so presenter callbacks must
     * not arrive before that point.
     */
    lateinit var beautyItemAdapter: BeautyItemAdapter


    /**
     * Consecutive empty pages handled by itemListener; search and refresh reset it to zero.
     */
    var emptyResultCount = 0;

    /**
     * Defaults to Beauty unless the boardName extra supplies another board; only this class can
     * change it.
     */
    var boardName : String = "Beauty"
        private set

    override fun onCreate(body: Bundle?) {
        super.onCreate(body)
        // Orientation is applied here and again in onResume.
        AnsiTextUtils.applyOrientation(this)

        val articleIdentifierName = intent.getStringExtra("boardName")
        articleIdentifierName?.let {
            boardName = it
        }

        setContentView(R.layout.activity_beautygallery)


        FirebaseEvents.logEnterBeautyGallery()

        var toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        with(supportActionBar) {
            this!!.setTitle(BoardCoverCache.getBoardName(boardName))
            this!!.setDisplayHomeAsUpEnabled(true)
        }

        recyclerView = findViewById<View>(R.id.recyclerView) as RecyclerView

        // Commands queued by this presenter belong to the BEAUTY_GALLERY group, which onDestroy
        // and postArticle abort as a whole.
        beautyDownloader = BeautyListPresenter(boardName, 5, PttCommand.CommandGroup.BEAUTY_GALLERY)
        // The listener is set before any refreshList call, so the first page reaches the adapter.
        beautyDownloader.listener = itemListener

        beautyItemAdapter = BeautyItemAdapter(beautyItems)

        recyclerView.layoutManager = CatchExceptionLinearLayoutManager(this)
        beautyItemAdapter.setHasStableIds(true)
        recyclerView.itemAnimator = null
        recyclerView.adapter = beautyItemAdapter


        // The first load waits for the user to agree. The dialog cannot be cancelled, so only its
        // two buttons leave it: agreeing stores true and loads, declining stores false and closes
        // the activity.
        if (!AppPreferences.getInstance().isBeautyGalleryAgreed) {
            AlertDialog.Builder(this)
                .setMessage("表特版圖片模式會自動開啟文章，並改變文章已讀狀態")
                .setPositiveButton("同意並進入") { dialog, which ->
                    AppPreferences.getInstance().isBeautyGalleryAgreed = true
                    loadFirstPage()
                }
                .setNegativeButton("退出") { dialog, which ->
                    AppPreferences.getInstance().isBeautyGalleryAgreed = false
                    finish()
                }
                .setCancelable(false)
                .create().show()
        } else {
            loadFirstPage()
        }
    }

    /**
     * Unlike loadFirstPage, this clears existing rows and the empty-page counter before requesting
     * the unfiltered list again.
     */
    private fun resetAndReload(){
        beautyItemAdapter.clearItems()
        emptyResultCount = 0
        beautyDownloader.refreshList("0")
    }

    /**
     * Used only while the list is still empty, so nothing needs clearing.
     */
    fun loadFirstPage() {
        beautyDownloader.refreshList("0")
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_beauty_gallery, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any gallery commands still queued once the screen is gone.
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BEAUTY_GALLERY)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            // Closes the gallery first, then opens the normal article list for the same board.
            R.id.action_article_list -> {
                finish()
                val intent = Intent(this, BoardViewActivity::class.java)
                intent.putExtra("board", boardName)
                startActivity(intent)
                return true
            }
            R.id.action_post -> {
                postArticle()
                return true
            }
            R.id.action_refresh ->{
                resetAndReload()
                return true
            }
            R.id.action_essence -> {
                val intent = Intent(this, BoardEssenceActivity::class.java)
                intent.putExtra("boardName", boardName)
                startActivity(intent)
                return true
            }
            R.id.action_switchBBSMode -> {
                val intent = Intent(this, TerminalModeActivity::class.java)
                startActivity(intent)
                return true
            }
            R.id.action_search_push->{
                showSearchDialog()
                return true
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the seek bar value into the label; programmatic progress changes are ignored.
     */
    private class PushCountSeekListener(private val pushCountLabel: TextView) :
        SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: kotlin.Int, fromUser: kotlin.Boolean) {

            if (!fromUser) return
            pushCountLabel.text = progress.toString()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {

        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {

        }

    }

    /**
     * The threshold goes to refreshList as a string in the same argument that unfiltered loads
     * fill with "0"; e.g. the 30 chip sends "30".
     */
    fun searchByPushCount(count:Int){
        beautyItemAdapter.clearItems()
        emptyResultCount = 0
        beautyDownloader.refreshList(count.toString())
    }

    /**
     * Pending gallery fetches are dropped, then two commands are queued in order in the BOARD
     * group: enter the board, then the board action. Only the second one has a listener, and
     * process() starts the queue.
     */
    private fun postArticle(){
        CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.BEAUTY_GALLERY)

        var enterBoardCommand = EnterBoardCommand(boardName)
        val command: PttCommand = BoardEnterAction(boardName)

        CommandQueue.getInstance().enqueueInGroup(enterBoardCommand,PttCommand.CommandGroup.BOARD)
        CommandQueue.getInstance().enqueueInGroup(command,PttCommand.CommandGroup.BOARD)

        command.setListener(
            object : PttCommand.CommandListener() {
                // On success the new-article screen is started by action name for a result, so
                // onActivityResult can reload afterwards.
                override fun onCompleted(result: Any?) {
                    val intent = Intent("com.velvelor.breezeptt.action.NEW_ARTICLE");
                    intent.putExtra("board", boardName);
                    startActivityForResult(intent, requestCode);
                }

                override fun onError(errorCode: PttCommand.ErrorCode, message: String?) {
                    // Errors only show the command's message; the gallery list stays as it is.
                    androidx.appcompat.app.AlertDialog.Builder(this@BeautyGalleryActivity)
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show()
                }
            })

        CommandQueue.getInstance().process()

    }

    override fun onResume() {
        super.onResume()
        AnsiTextUtils.applyOrientation(this)
    }


    /**
     * Any result other than 0 (RESULT_CANCELED) from the new-article screen reloads the list from
     * scratch; other request codes go to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {

        if (requestCode == this.requestCode)
        {
            if (resultCode != 0){
                resetAndReload()
            }
            return
        }

        super.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * Returns the midpoint of at most one face in bitmap pixel coordinates. It returns (0,0) when
     * no face is found or detection throws, and the caller treats (0,0) as no face. The copy is
     * recycled after detection, not the caller's bitmap.
     */
    fun detectFaceCenter(bitmap: Bitmap?): PointF {
        val maxFace = 1
        var found = 0
        val faces = arrayOfNulls<FaceDetector.Face>(maxFace)
        var facePT = PointF()
        try {
            // FaceDetector only accepts RGB_565 bitmaps
            val bitmapTemp: Bitmap = bitmap!!.copy(Bitmap.Config.RGB_565, true)
            found = FaceDetector(bitmapTemp.getWidth(), bitmapTemp.getHeight(), 1).findFaces(bitmapTemp, faces)
            bitmapTemp.recycle()
        } catch (e: Exception) {
            Log.d("aaa", "getFaceAndroidAPI exception", e)
            return facePT
        }
        // With maxFace 1 this loop runs at most once.
        if (found > 0) {

            for (i in 0 until found) {
                try {
                    val face = faces[i]
                    face?.getMidPoint(facePT)
                } catch (e: Exception) {
                }
            }
        }
        return facePT
    }

    /**
     * Image strip adapter; setItems swaps the list reference and redraws every cell.
     */
    inner class BeautyImageAdapter(private var items: List<ImageItem>) :
        RecyclerView.Adapter<BeautyImageViewHolder>() {

        public fun setItems(items: List<ImageItem>) {
            this.items = items;
            notifyDataSetChanged();
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BeautyImageViewHolder {
            val v = layoutInflater.inflate(R.layout.beauty_gallery_inner_item, parent, false)
            return BeautyImageViewHolder(v)
        }
        override fun onBindViewHolder(holder: BeautyImageViewHolder, position: Int) {
            holder.bindItem(items[position])
        }
        override fun getItemCount(): Int {
            return items.size;
        }
    }


    inner class BeautyImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: SimpleDraweeView
        init {
            imageView = itemView.findViewById<View>(R.id.imgView) as SimpleDraweeView
        }

        /**
         * Sets a progress drawable, sizes the cell by how many images the article has, and loads
         * the image resized to that size. It also sets a controller whose final-image callback
         * sets a face focus point, and a click handler that opens the viewer.
         */
        fun bindItem(imageItem: ImageItem)
        {
            val pg: ArcProgressDrawable = ArcProgressDrawable()
            pg.setBackgroundColor(Color.parseColor("#ffffff"))
            pg.setColor(Color.parseColor("#ff9e22"))
            imageView.hierarchy.setProgressBarImage(pg)

            val width : Int
            val height : Int

            // The fewer images an article has, the bigger each one is shown
            val imgCount = imageItem.beautyItem.imageItems.size;

            // Example: a single image gets a square of 500dp, capped at the outer list's width; 5
            // images get 330dp squares; 13 or more get 300dp.
            if (imgCount == 1)
            {
                height = Math.min(AnsiTextUtils.dpToPx(500.0f),recyclerView.width)
                width = height
            }
            else if (imgCount in 2..3) {
                width = AnsiTextUtils.dpToPx(350.0f);
                height = AnsiTextUtils.dpToPx(350.0f);
            }
            else if (imgCount in 4..7)
            {
                width = AnsiTextUtils.dpToPx(330.0f);
                height = AnsiTextUtils.dpToPx(330.0f);
            }
            else if (imgCount in 8..12)
            {
                width = AnsiTextUtils.dpToPx(310.0f);
                height = AnsiTextUtils.dpToPx(310.0f);
            }
            else
            {
                width = AnsiTextUtils.dpToPx(300.0f);
                height = AnsiTextUtils.dpToPx(300.0f);
            }

            val params = imageView.layoutParams
            params.width = width;
            params.height = height;

            // The layout params are assigned again so the view is laid out with the new size.
            imageView.layoutParams = params

            val source = Uri.parse(imageItem.url);
            // Resize options equal to the cell size let the decode use a smaller bitmap, and
            // autoRotate applies the image's stored orientation.
            val imageRequest = ImageRequestBuilder.newBuilderWithSource(source)
                .setRotationOptions(RotationOptions.autoRotate())
                .setResizeOptions(ResizeOptions(width,height))
                .build()

            // Passing the old controller lets a recycled view reuse its controller instead of
            // building another.
            val controller  = Fresco.newDraweeControllerBuilder()
                .setOldController(imageView.controller)
                .setImageRequest(imageRequest)
                .setAutoPlayAnimations(true)
                .setControllerListener(object : BaseControllerListener<ImageInfo>(){
                    // A focus point cached on the ImageItem is applied directly, so each image
                    // runs detection at most once after it succeeds.
                    override fun onFinalImageSet(
                        id: String,
                        imageInfo: ImageInfo?,
                        animatable: Animatable?
                    ) {

                        // Reuse the face position found earlier as the crop focus point
                        val faceCenter = imageItem.faceCenterPT
                        if (faceCenter != null)
                        {
                            imageView.hierarchy.setActualImageFocusPoint(faceCenter);
                            return;
                        }

                        val imagePipeline = Fresco.getImagePipeline();
                        // The same request is fetched again as a decoded bitmap for detection. Its
                        // subscriber runs on the calling thread, and the finally block closes the
                        // data source right after subscribing.
                        val dataSource = imagePipeline.fetchDecodedImage(imageRequest, this@BeautyGalleryActivity);
                        try {

                            dataSource!!.subscribe(object : BaseBitmapDataSubscriber() {

                                override fun onNewResultImpl(bitmap: Bitmap?) {
                                    if (bitmap == null)
                                    {
                                        Logger.logDebug(TAG, "Bitmap data source returned success, but bitmap null.")
                                        return
                                    }
                                    Logger.logDebug(TAG, "set imageView alpha 0.")
                                    // The view stays invisible until the focus point is set, so
                                    // the crop does not shift on screen after the image appears.
                                    imageView.alpha = 0f
                                    // Detection runs on the shared background pool; every view
                                    // change from there is posted back to the view's thread.
                                    val faceDetectionExecutor = BackgroundExecutor.instance.pool
                                    faceDetectionExecutor.execute(Runnable {
                                        if (bitmap.isRecycled) {
                                            Logger.logDebug(TAG,"Bitmap data is recycled")
                                            imageView.post { imageView.alpha = 1f }
                                            return@Runnable
                                        }

                                        try {
                                            val startTime = SystemClock.elapsedRealtime()
                                            val p : PointF = detectFaceCenter(bitmap)

                                            val costTime = SystemClock.elapsedRealtime() - startTime;

                                            // No face found leaves the origin; the centre is used instead.
                                            if (p.x == 0f && p.y == 0f) p.set(bitmap.width / 2f, bitmap.height / 2f)
                                            // Store the face center relative to the bitmap size
                                            p.x /= bitmap.width.toFloat();
                                            p.y /= bitmap.height.toFloat();
                                            // Example: a face midpoint of (300,120) in a 600x400
                                            // bitmap is stored as (0.5,0.3); a bitmap with no face
                                            // in it stores (0.5,0.5).
                                            imageItem.faceCenterPT = p;

                                            Logger.logDebug(TAG, "set imageView alpha 1.")

                                            // The focus point and a 500 ms fade-in are applied
                                            // together on the view's thread.
                                            imageView.post {
                                                imageView.hierarchy.setActualImageFocusPoint(p)
                                                imageView.animate().alpha(1f).duration = 500;
                                            }


                                            Logger.logVerbose(TAG,"url="+imageRequest.sourceUri+" face detction p.x=" + p.x + " p.y=" + p.y + " time= " + costTime)

                                        } catch (e: Exception) {
                                            // A failure only makes the image visible again;
                                            // nothing is cached, so the next final-image callback
                                            // tries detection again.
                                            Logger.logDebug(TAG,"face detection exception , e=" + e)
                                            imageView.post { imageView.alpha = 1f }
                                        }
                                    })

                                }

                                override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>?) {
                                }

                                override fun onCancellation(dataSource: DataSource<CloseableReference<CloseableImage>>?) {
                                    super.onCancellation(dataSource)
                                }
                            }, CallerThreadExecutor.getInstance());
                        }catch (e: Exception)
                        {
                            Logger.logVerbose(TAG, "execpgtion e"+e);
                        }finally {
                            dataSource?.close();
                        }
                    }

                    override fun onRelease(id: String) {
                    }

                    override fun onIntermediateImageSet(id: String, imageInfo: ImageInfo?) {
                    }

                    override fun onIntermediateImageFailed(id: String, throwable: Throwable) {
                    }

                    override fun onSubmit(id: String, callerContext: Any) {
                    }

                    override fun onFailure(id: String, throwable: Throwable) {
                    }
                })

                .build()

            imageView.controller = controller

            // Example: with 5 images and the one at index 3 clicked, the viewer gets 3, 4, 0, 1, 2
            // and opens at the first entry.
            imageView.setOnClickListener { v ->

                if (imageItem.beautyItem.imageItems.size == 0) {
                    return@setOnClickListener
                }

                val beautyItem = imageItem.beautyItem;

                // Rotate the list so that the clicked image comes first
                val orderedItems : ArrayList<ImageItem> = ArrayList<ImageItem>(beautyItem.imageItems.size);
                var startIndex: Int = beautyItem.getIndexByImage(imageItem)
                for (i in  0 until beautyItem.imageItems.size) {
                    orderedItems.add(beautyItem.imageItems[startIndex]);
                    startIndex++;
                    startIndex %= beautyItem.imageItems.size
                }

                val mapped : List<String> = orderedItems.map{it -> it.url}

                ImageViewerHelper.createImageViewer(
                    this@BeautyGalleryActivity,
                    beautyItem.articleIdentifier,
                    mapped,
                    0,
                    beautyItem.title,
                    beautyItem.pushCount,
                    true
                )
            }
        }
    }

    /**
     * The outer article list, set in onCreate; BeautyImageViewHolder also reads its width to cap
     * single-image cells.
     */
    lateinit var recyclerView: RecyclerView

    companion object {
        /**
         * Log tag for this screen's messages.
         */
        protected val TAG = "BC"
    }
}
