/*
 * Shows a web payment page inside a WebView, opened with the logged-in user's id. Each navigation
 * is caught, matched against fixed URLs to set flags, and then loaded in the same view. When a
 * page finishes loading, those flags decide whether the spinner gives way to the WebView and
 * whether the activity closes with a result code for its caller.
 */
package net.midemex.ui.iframeCard

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.util.Constants

class IframeCard : AppCompatActivity() {
    /**
     * Tag for logging each intercepted URL.
     */
    val TAG = "TAG_IFRAME_CARD"
    private lateinit var dataManager: DataManager
    /**
     * These flags are only ever set to true, never cleared, so once set they apply to every later
     * page load.
     */
    var closeLoading = false
    var closePage = false
    var success = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_iframe_card)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        dataManager = (application as MvpApp).dataManager
        val configService = (application as MvpApp).configService
        val dadosLogin = dataManager.dataLogin
        val url = configService.getConfigWithName("url_my_pos") ?: "https://portal.app.example/suporte/php/MyPos/index_api.php"

        val webview = findViewById<WebView>(R.id.webview)
        webview.webViewClient = object : WebViewClient() {
            // Returning true after loadUrl keeps every navigation inside this WebView. Because the
            // flags are set before the load, onPageFinished for that same page already sees them.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Log.d(TAG, url)
                if (url == "https://mypos.eu/vmp/checkout/pmnt") {
                    closeLoading = true
                } else if (url == "https://mypos.eu/vmp/checkout/userCancel") {
                    closePage = true
                } else if (url == "https://mypos.eu/vmp/checkout/pmnt/paymentSuccess") {
                    success = true
                } else if (url == "http://portal.app.example/suporte/handler/interacao/MyPosCallBack.ashx"
                        || url == "https://mypos.eu/vmp/checkout/userOk") {
                    // Cancel, confirm and the portal callback URL all close the page, with no
                    // difference in the result sent back.
                    closePage = true
                }
                view?.loadUrl(url)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Once the payment page has been reached, every later finished page hides the
                // spinner and shows the WebView.
                if (closeLoading) {
                    val spinner = findViewById<ProgressBar>(R.id.progress_bar)
                    spinner.visibility = View.GONE

                    val webview = findViewById<WebView>(R.id.webview)
                    webview.visibility = View.VISIBLE
                }

                // Finishes with Constants.RESULT_IFRAME_CODE and an empty intent, so the caller
                // can tell only by the result code that the flow ended.
                if (closePage) {
                    val returnIntent = Intent()
                    setResult(Constants.RESULT_IFRAME_CODE, returnIntent)
                    finish()
                }
            }
        }
        val webSettings = findViewById<WebView>(R.id.webview).settings
        webSettings.javaScriptEnabled = true

        findViewById<WebView>(R.id.webview).loadUrl(url + "?id=" +
                dadosLogin.id + "&filial=330")
    }

    /**
     * The home arrow finishes without setResult, so the caller gets Android's default
     * RESULT_CANCELED instead of the iframe code.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
