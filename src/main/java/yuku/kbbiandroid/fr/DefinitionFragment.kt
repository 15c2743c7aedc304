/*
 * Shows a dictionary definition as HTML in a WebView and routes taps on links inside it.
 * showDefinition builds the page from OfflineDict and loads it under a URL on host fake.url, and
 * shouldInterceptRequest answers that host by serving CSS and font assets and rebuilding
 * definition pages from their key. currentWord and currentDefinitionHtml are shared between those
 * two paths and the options menu, which shows copy and share only once a word is loaded. Word
 * changes are broadcast through App.lbm with WordListFragment.ACTION_CHANGE_WORD so other screens
 * can follow.
 */
package yuku.kbbiandroid.fr

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.ClipboardManager
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.gms.analytics.HitBuilders
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.Scanner
import yuku.kbbiandroid.App
import yuku.kbbiandroid.OfflineDict
import yuku.kbbiandroid.R
import yuku.kbbiandroid.fr.base.BaseFragment

class DefinitionFragment : BaseFragment() {
    /**
     * Set in onViewCreated from each newly inflated layout.
     */
    lateinit var webview: WebView
        private set

    /**
     * Setting the word also sets the action bar title, posted with runOnUiThread because
     * shouldInterceptRequest, which assigns it too, is called by WebView off the UI thread.
     * Without an attached AppCompatActivity only the field changes.
     */
    var currentWord: String? = null
        set(value) {
            field = value

            val activity = activity ?: return
            if (activity !is AppCompatActivity) return

            activity.runOnUiThread {
                activity.supportActionBar?.setTitle(value)
            }
        }

    /**
     * Raw HTML of the page last built; copy and share convert it to plain text.
     */
    var currentDefinitionHtml: String? = null
    /**
     * Consumed once in onPageFinished, so the history is cleared only after the newly loaded page
     * has finished.
     */
    var clearHistoryPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_definition, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        webview = view(R.id.webview)
        webview.webViewClient = object: WebViewClient() {
            // Every branch ends by returning true, so the WebView never follows a tapped link
            // itself; the app handles each scheme.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)

                when (uri.scheme) {
                    "lid" -> {
                        // For a link such as lid:123-125, target is "123-125", passed on with its
                        // lid: prefix.
                        val target = uri.schemeSpecificPart
                        val intent = Intent("yuku.alkitab.action.SHOW_VERSES_DIALOG")
                        intent.putExtra("target", "lid:$target")
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            // Fallback when no app takes the dialog action: the delimiter splits
                            // on hyphen, comma or whitespace, so for "123-125" nextInt gives 123
                            // and only that leading number goes to the view action.
                            val scanner = Scanner(target)
                            scanner.useDelimiter("[-,\\s]")
                            if (scanner.hasNextInt()) {
                                // launch view intent
                                val intent2 = Intent("yuku.alkitab.action.VIEW")
                                intent2.putExtra("lid", scanner.nextInt())
                                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                                try {
                                    startActivity(intent2)
                                } catch (e3: ActivityNotFoundException) {
                                    // still not appear, so go to market
                                    val uri2 = Uri.parse("market://details?id=org.sabda.alkitab&referrer=utm_source%3Dother_app%26utm_medium%3Dkamus_alkitab")
                                    // Reached only when neither action has a handler; opens the
                                    // store listing instead.
                                    startActivity(Intent("android.intent.action.VIEW", uri2))
                                }
                            } else {
                                val b = AlertDialog.Builder(requireActivity())
                                b.setMessage("Link lid ini tidak diawali bilangan: $url")
                                b.setPositiveButton(R.string.ok, null)
                                b.show()
                            }
                        }
                    }
                    "strong", "key" -> {
                        // For "key:kaka" the key is "kaka". The broadcast is sent only when a
                        // definition exists, so listeners never move to a word that could not be
                        // shown.
                        val key = uri.schemeSpecificPart
                        if (showDefinition(key, false)) {
                            App.lbm.sendBroadcast(Intent(WordListFragment.ACTION_CHANGE_WORD).putExtra("word", key))
                        }
                    }
                    "http", "https" -> {
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                    }
                    else -> {
                        val b = AlertDialog.Builder(requireActivity())
                        b.setMessage("Link jenis ini belum didukung: $url")
                        b.setPositiveButton(R.string.ok, null)
                        b.show()
                    }
                }
                return true
            }

            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                Log.d(TAG, "@@shouldInterceptRequest url=$url")
                val uri = Uri.parse(url)
                if (uri.scheme != "http" || uri.host != "fake.url") return super.shouldInterceptRequest(view, url)

                // Dropping the leading slash turns "/definition.css" into the asset name
                // "definition.css", matching the relative stylesheet link written by
                // htmlDefinitionForKey.
                val path = (uri.path ?: "").removePrefix("/")
                if (path.endsWith(".css")) {
                    val stream = yuku.afw.App.context.assets.open(path)
                    return WebResourceResponse("text/css", "utf-8", stream)
                } else if (path.endsWith(".ttf")) {
                    val stream = yuku.afw.App.context.assets.open(path)
                    return WebResourceResponse("application/octet-stream", null, stream)
                } else if (path == "definition.html") {
                    // A definition URL loaded through the network path, such as a history entry,
                    // rebuilds the page from its key and updates currentWord, the stored HTML and
                    // the menu to match; a missing key is treated as the empty string.
                    val key = uri.getQueryParameter("key") ?: ""
                    val html = htmlDefinitionForKey(key)
                    if (html != null) {
                        currentWord = key
                        currentDefinitionHtml = html

                        ActivityCompat.invalidateOptionsMenu(activity)
                        val stream: InputStream = ByteArrayInputStream(html.toByteArray())
                        return WebResourceResponse("text/html", "utf-8", stream)
                    }
                }
                return super.shouldInterceptRequest(view, url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (clearHistoryPending) {
                    webview.clearHistory()
                    clearHistoryPending = false
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_definition, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val menuCopy = menu.findItem(R.id.menuCopy)
        val menuShare = menu.findItem(R.id.menuShare)

        // Copy and share stay hidden until some word has been loaded.
        val wordLoaded = currentWord != null
        menuCopy.isVisible = wordLoaded
        menuShare.isVisible = wordLoaded
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuCopy -> {
                val clipboard = yuku.afw.App.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Html.fromHtml drops the markup so the clipboard receives readable text.
                clipboard.setText(Html.fromHtml(currentDefinitionHtml))
                Toast.makeText(yuku.afw.App.context, R.string.copied, Toast.LENGTH_SHORT).show()
                return true
            }
            R.id.menuShare -> {
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "text/plain"
                // The shared text is the plain definition followed by the app name and a store
                // link built from this package name.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "" + Html.fromHtml(currentDefinitionHtml) + "\n\nSent from " + getString(R.string.app_name) + ": https://play.google.com/store/apps/details?id=" + requireContext().packageName)
                startActivity(Intent.createChooser(sendIntent, "Share with"))
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Returns false and leaves page and state unchanged when the key is null or has no definition;
     * otherwise loads the page, logs a lookup event labelled with the key and refreshes the menu.
     * The same URL is used as base and history URL, so relative asset links resolve to fake.url
     * and the history entry carries the key.
     */
    fun showDefinition(key: String?, clearHistory: Boolean): Boolean {
        if (key == null) return false
        val html = htmlDefinitionForKey(key) ?: return false
        currentWord = key
        currentDefinitionHtml = html
        // Uri.encode keeps keys with spaces or symbols valid as a query value, e.g. "anak buah"
        // becomes "anak%20buah".
        val fakeUrl = "http://fake.url/definition.html?key=" + Uri.encode(key)
        webview.loadDataWithBaseURL(fakeUrl, html, "text/html", "utf-8", fakeUrl)
        if (clearHistory) {
            clearHistoryPending = true
        }

        App.tracker.send(HitBuilders.EventBuilder("lookup", "word").setLabel(key).build())

        ActivityCompat.invalidateOptionsMenu(activity)
        return true
    }

    /**
     * Returns null when the dictionary has no entry. The key is HTML-escaped into the title, which
     * onBackPressed later reads back as the word; the body is inserted as stored.
     */
    fun htmlDefinitionForKey(key: String): String? {
        val body = OfflineDict.getDefinition(key) ?: return null

        return "<html><head>\n" +
                "\t\t<title>" + TextUtils.htmlEncode(key) + "</title>\n" +
                "\t\t<link href=\"definition.css\" type=\"text/css\" rel=\"stylesheet\" />\n" +
                "\t\t</head>\n" +
                "\t\t<body>" + body + "</body></html>"
    }

    /**
     * @return true if this fragment has navigated, false if it is already at the root.
     */
    fun onBackPressed(): Boolean {
        if (!webview.canGoBack()) {
            return false
        }
        val history = webview.copyBackForwardList()
        // With the current entry at index 0 there is nothing earlier, so this reports false even
        // if canGoBack said otherwise.
        val prevHistoryIndex = history.currentIndex - 1
        if (prevHistoryIndex < 0) {
            return false
        }
        // The title of the earlier entry is the key that htmlDefinitionForKey put in its title
        // element, broadcast so listeners follow the step back.
        val word = history.getItemAtIndex(prevHistoryIndex).title
        webview.goBack()
        App.lbm.sendBroadcast(Intent(WordListFragment.ACTION_CHANGE_WORD).putExtra("word", word))
        return true
    }

    companion object {
        val TAG = "DefinitionFragment"
    }
}
