/*
 * Builds a full-screen image viewer whose overlay shows the title, the push count, page dots and
 * buttons to open the article, share the current image URL or download the current image.
 * Downloads go through the system DownloadManager. DownloadTask enqueues a request and records its
 * id in downloadIds. One receiver, registered on the application context the first time a viewer
 * is created, matches completion broadcasts against those ids and toasts the saved path. Without
 * storage write permission, the download is parked in pendingTask while permission is requested,
 * and runPendingTask runs and clears it when called. All of this state lives in the singleton and
 * is shared by every viewer and activity.
 */
package com.velvelor.breezeptt.ansi

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.rd.PageIndicatorView
import com.velvelor.breezeptt.R
import com.velvelor.breezeptt.articleView.ArticleViewActivity
import com.velvelor.breezeptt.frescoimageviewer.ImageViewer
import com.velvelor.breezeptt.model.ArticleIdentifier

object ImageViewerHelper {
  /**
   * Ids of downloads enqueued by DownloadTask that are still waiting for a completion broadcast;
   * the receiver ignores ids not listed here and removes each one once handled.
   */
  val downloadIds = ArrayList<Long>()
  /**
   * Holds at most one deferred download; a second permission request before it runs replaces the
   * earlier task.
   */
  var pendingTask: DownloadTask? = null
  /**
   * Keeps downloadReceiver from being registered more than once; nothing in this object
   * unregisters it, so it stays attached to the application context.
   */
  private var receiverRegistered = false

  /**
   * Does nothing when no task is pending; otherwise it runs the task once and clears it, so a
   * repeated call cannot enqueue the same download twice.
   */
  fun runPendingTask() {
    if (pendingTask == null) {
      return
    }

    pendingTask!!.run()
    pendingTask = null
  }

  /**
   * Handles download-complete broadcasts and acts only on ids this helper enqueued.
   */
  private val downloadReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
      val action = intent.action
      if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == action) {
        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
        if (downloadIds.indexOf(downloadId) == -1) {
          return
        }

        val query = DownloadManager.Query()
        query.setFilterById(downloadId)
        val cursor = downloadManager.query(query)
        // With no matching row, the toast is skipped, but the cursor is still closed and the id is
        // still removed below.
        if (cursor.moveToFirst()) {
          val columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
          val status = cursor.getInt(columnIndex)
          // Only successful downloads are announced; any other status is dropped silently after
          // cleanup.
          if (DownloadManager.STATUS_SUCCESSFUL == status) {
            val uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
            var resultMessage = cursor.getString(uriIndex)
            // Show the path relative to the public pictures directory
            val subStringIndex = resultMessage.indexOf(Environment.DIRECTORY_PICTURES)
            if (subStringIndex != -1) {
              // For example, a local URI ending in ".../Pictures/PTTopia/cat.jpg" becomes
              // "Pictures/PTTopia/cat.jpg"; if the directory name is absent, the whole URI is
              // shown.
              resultMessage = resultMessage.substring(subStringIndex)
            }
            ToastUtil.show(context, "下載完成: $resultMessage", Toast.LENGTH_LONG)
          }
        }

        cursor.close()

        // Removing the id means a repeated broadcast for the same download is ignored.
        downloadIds.remove(downloadId)
      }
    }
  }

  /**
   * startIndex sets both the first page shown and the first highlighted dot; identifier is
   * dereferenced only when enableArticleButton is true and the article button is tapped.
   */
  fun createImageViewer(
    activity: Activity,
    identifier: ArticleIdentifier?,
    imageUrls: List<String>,
    startIndex: Int,
    title: String,
    pushCount: String,
    enableArticleButton: Boolean
  ): ImageViewer {

    val view = activity.layoutInflater.inflate(R.layout.imageviewer_overlay, null)
    val txtTitle = view.findViewById<TextView>(R.id.txtTitle)!!
    val txtPushCount = view.findViewById<TextView>(R.id.txtPushCount)!!
    val pageIndicatorView = view.findViewById<PageIndicatorView>(R.id.pageIndicatorView)!!
    val viewArticle = view.findViewById<View>(R.id.viewArticle)!!
    val sharePhoto = view.findViewById<View>(R.id.sharePhoto)!!
    val downloadPhoto = view.findViewById<View>(R.id.downloadPhoto)!!

    // Registration happens lazily here, so completions are reported only after at least one viewer
    // has been created in this process.
    if (!receiverRegistered) {
      activity.applicationContext.registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
      receiverRegistered = true
    }
    // INVISIBLE keeps the empty title's space in the overlay layout, unlike the GONE used for the
    // article button.
    if (title.isEmpty()) {
      txtTitle.visibility = View.INVISIBLE
    } else {
      txtTitle.text = title
    }
    txtPushCount.text = pushCount
    ColorUtils.setRateColor(txtPushCount, pushCount, Color.parseColor("#DDDDDD"))
    if (!enableArticleButton) {
      viewArticle.visibility = View.GONE
    }

    pageIndicatorView.count = imageUrls.size
    pageIndicatorView.setSelected(startIndex)
    view.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

    val builder = ImageViewer
      .ImageViewerBuilder(activity, imageUrls)
      .setStartPosition(startIndex)
      .setOverlayView(view)

    // The share and download listeners are rebound on each page change so they capture that
    // position; both buttons act on the page most recently reported as selected.
    builder.setPageListener(object : ImageViewer.PageListener {
      override fun onPageSelected(position: Int) {
        pageIndicatorView.setSelected(position)

        sharePhoto.setOnClickListener {
          val intent = Intent()
          intent.action = Intent.ACTION_SEND
          intent.putExtra(Intent.EXTRA_SUBJECT, title)
          intent.putExtra(Intent.EXTRA_TEXT, imageUrls[position])
          intent.type = "text/plain"
          activity.startActivity(Intent.createChooser(intent, "分享圖片"))
        }

        downloadPhoto.setOnClickListener {
          val needPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
          if (needPermission) {
            // Run the download once the permission has been granted
            pendingTask = DownloadTask(activity, imageUrls, position)
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1001)
          } else {
            DownloadTask(activity, imageUrls, position).run()
          }
        }
      }
    })

    val imageViewer = builder.build()

    if (enableArticleButton) {
      viewArticle.setOnClickListener {
        // The viewer is dismissed half a second after the tap, so ArticleViewActivity is started
        // before the overlay goes away.
        viewArticle.postDelayed({
          imageViewer.onDismiss()
        }, 500)
        val intent = Intent(activity, ArticleViewActivity::class.java)
        intent.putExtra("board", identifier!!.boardName)
        intent.putExtra("searchCriteria", identifier.searchCriteria)
        intent.putExtra("articleID", identifier.articleNumber)
        activity.startActivity(intent)
      }
    }

    return imageViewer
  }

  /**
   * Enqueues one download of imageUrls[index] into the public Pictures directory under a PTTopia
   * folder, named by AnsiTextUtils.getFileName, and adds the returned id to downloadIds so
   * downloadReceiver can report it; index must lie within imageUrls.
   */
  class DownloadTask(private val activity: Activity,
                     private val imageUrls: List<String>,
                     private val index: Int) : Runnable {
    override fun run() {
      val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
      val request = DownloadManager.Request(Uri.parse(imageUrls[index]))
      val fileName = AnsiTextUtils.getFileName(imageUrls[index])
      request.setTitle("下載圖片")
      request.setDescription("下載$fileName")
      request.setVisibleInDownloadsUi(true)
      request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "/PTTopia/$fileName")
      val downloadId = downloadManager.enqueue(request)
      downloadIds.add(downloadId)
    }
  }
}
