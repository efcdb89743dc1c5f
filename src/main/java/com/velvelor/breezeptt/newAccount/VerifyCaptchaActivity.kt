/*
 * Queues a terminal reply command, and any String it reports partway through is loaded as a URL
 * into a JavaScript-enabled WebView. After each page finishes loading, injected script passes the
 * page's HTML to HtmlBridge, exposed to pages as "PTT", which forwards it to handleCaptchaHtml.
 * When that HTML contains a verification code, the code is passed to InputUsernameActivity as the
 * "CODE" extra.
 */
package com.velvelor.breezeptt.newAccount

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.velvelor.breezeptt.R
import com.velvelor.breezeptt.ansi.Logger
import com.velvelor.breezeptt.command.CommandQueue
import com.velvelor.breezeptt.command.PttCommand
import com.velvelor.breezeptt.command.TerminalReplyCommand
import java.util.regex.Pattern

class VerifyCaptchaActivity : AppCompatActivity() {
  lateinit var webView: WebView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_verify_captcha)

    // Only String partial results are used, as URLs; other data types are ignored, and the
    // completed result gets only the base class handling.
    val queue = TerminalReplyCommand()
    queue.setListener(object : PttCommand.CommandListener() {
      override fun onCompleted(result: Any) {
        super.onCompleted(result)
      }

      override fun onPartial(data: Any) {
        if (data is String) {
          webView.loadUrl(data)
        }
      }
    })
    CommandQueue.getInstance().enqueue(queue)
    CommandQueue.getInstance().process()

    webView = findViewById<View>(R.id.webView) as WebView
    webView.settings.javaScriptEnabled = true
    webView.webViewClient = object : WebViewClient() {
      override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        Logger.logVerbose("NEW", "url=$url")
        // Hand the loaded page's HTML back to the "PTT" JavaScript interface
        webView.loadUrl("javascript:window.PTT.showHTML('<html>'" +
          "+document.getElementsByTagName('html')[0].innerHTML+'</html>');")
      }
    }

    // The name "PTT" must match window.PTT in the script injected by onPageFinished.
    webView.addJavascriptInterface(HtmlBridge(this), "PTT")
  }

  inner class HtmlBridge(context: Context) {
    /**
     * Without this annotation, page script cannot call the method; WebView invokes it on its own
     * background thread, not the main thread.
     */
    @JavascriptInterface
    fun showHTML(html: String) {
      handleCaptchaHtml(html)
    }
  }

  fun handleCaptchaHtml(html: String) {
    // Group 2 holds the code, e.g. "您的驗證碼為 <b>AB12</b>" gives "AB12". The tag groups are reluctant,
    // so they stop at the first tag that precedes or follows the code.
    val pattern = Pattern.compile("您的驗證碼為\\s*(\\<.*?\\>)?(\\w+)(\\<\\/.*?\\>)?")
    val matcher = pattern.matcher(html)
    // Only the first match is used; with no match or an empty code, nothing happens and the user
    // stays on this screen.
    if (matcher.find()) {
      val verifyCode = matcher.group(2)
      if (!TextUtils.isEmpty(verifyCode)) {
        // This runs for every finished page whose HTML contains the code, so loading such a page
        // again starts another InputUsernameActivity.
        val intent = Intent(this@VerifyCaptchaActivity, InputUsernameActivity::class.java)
        intent.putExtra("CODE", verifyCode)
        startActivity(intent)
      }
    }
  }
}
