/*
 * Drives the dictionary's main screen end to end under Robolectric. Each test starts MainActivity
 * as the launcher would, using the helpers in Launch.kt. It then types queries, clicks rows, hands
 * URLs to the definition WebView's client and presses back. Finally it checks the word list, the
 * WebView load, the action bar, the slide pane, the clipboard, started intents, dialogs and the
 * Tracker log. The private helpers build on each other: open searches, clicks the matching row and
 * settles the pane, and click idles the main looper after routing a URL so that posted work runs.
 * suggest also starts a local HTTP server to catch what FeedbackSender posts.
 */
package yuku.kbbiandroid

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import yuku.alkitabfeedback.FeedbackSender
import yuku.kbbiandroid.ac.MainActivity

@RunWith(RobolectricTestRunner::class)
class JobsTest {
	/**
	 * A getter, not a stored value, so each use reads the application Robolectric set up for the
	 * running test.
	 */
	private val app get() = RuntimeEnvironment.getApplication()

	private fun open(a: MainActivity, word: String) {
		search(a, word)
		val list = a.view<ListView>(R.id.lsWords)
		// The word must equal some row's first text exactly; otherwise indexOfFirst gives -1 and
		// that position is clicked.
		list.performItemClick(null, rows(a).indexOfFirst { it.first == word }, 0)
		// Settling lets the pane finish closing, which readDefinition checks through pane.isOpen.
		settle(a)
	}

	/** Robolectric draws no frames, so the pane's slide is finished here as a frame would. */
	private fun settle(a: MainActivity) {
		idle()
		// Idling on both sides of computeScroll runs main-looper work queued before and after this
		// scroll step.
		a.pane.computeScroll()
		idle()
	}

	/**
	 * The shadow records loads, history entries and goBack calls, which the assertions read.
	 */
	private fun webview(a: MainActivity) = shadowOf(a.definitionFragment.webview)

	private fun click(a: MainActivity, url: String) {
		// Calls the app's WebViewClient directly, as a tapped link would, so the app's routing of
		// each scheme runs without any page loading.
		webview(a).webViewClient.shouldOverrideUrlLoading(a.definitionFragment.webview, url)
		idle()
	}

	/**
	 * Registers a bare ActivityInfo as a handler for intent, so the shadow package manager
	 * resolves it from then on.
	 */
	private fun install(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply { activityInfo = ActivityInfo() })

	/**
	 * Reads the message view of the latest dialog; the !! fails the test if that view is missing.
	 */
	private fun dialogText() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

	@Test
	fun start() {
		val a = startFromLauncher()
		assertNotNull(a.supportFragmentManager.findFragmentById(R.id.fragment_word_list))
		assertNotNull(a.supportFragmentManager.findFragmentById(R.id.fragment_definition))
		assertTrue(a.supportActionBar!!.isShowing)
		assertTrue(a.pane.isOpen)
		assertNotNull(App.tracker)
	}

	@Test
	fun search() {
		val a = startFromLauncher()
		search(a, "kak")
		// Each row pairs a word with its snippet, in list order.
		assertEquals(listOf("kaka" to "kakak", "kakak" to "saudara tua, laki-laki atau perempuan", "kakak tua" to "burung berparuh bengkok dan berjambul", "kakao" to "pohon yang bijinya diolah menjadi cokelat"), rows(a))
		search(a, "xyz")
		assertEquals(0, rows(a).size)
		// With no rows, the empty view shows word_not_found filled in with the query.
		assertEquals(app.getString(R.string.word_not_found, "xyz"), a.view<TextView>(R.id.empty).text.toString())
	}

	@Test
	fun readDefinition() {
		val a = startFromLauncher()
		open(a, "kakak")
		val load = webview(a).lastLoadDataWithBaseURL
		// The word travels in the base URL's key parameter, and the HTML data carries it as
		// <title>.
		assertEquals("http://fake.url/definition.html?key=kakak", load.baseUrl)
		assertTrue(load.data.contains("<title>kakak</title>") && load.data.contains("saudara tua"))
		assertEquals("kakak", a.supportActionBar!!.title)
		assertFalse(a.pane.isOpen)
		// The Tracker stub logs each hit as its tracking id followed by the parameter map, hence
		// the endsWith on the map's text.
		assertTrue(ShadowLog.getLogsForTag("Tracker").any { it.msg.endsWith("{category=lookup, action=word, label=kakak}") })
	}

	@Test
	fun followLinks() {
		val a = startFromLauncher()
		open(a, "kaka")
		// %20 decodes to the space in kakak tua, which becomes the current word, the search query
		// and the first row.
		click(a, "key:kakak%20tua")
		assertEquals("kakak tua", a.definitionFragment.currentWord)
		assertEquals("kakak tua", a.view<SearchView>(R.id.searchView).query.toString())
		assertEquals("kakak tua", rows(a)[0].first)

		// An https link starts an activity whose data is that same Uri.
		click(a, "https://example.org/x")
		assertEquals(Uri.parse("https://example.org/x"), shadowOf(a).nextStartedActivity.data)

		// With no verse viewer a lid link opens the store; with a viewer's VIEW, the number.
		shadowOf(app).checkActivities(true)
		// After checkActivities(true), starting an intent that nothing resolves throws, so for
		// lid:30912 only the market intent installed next can start.
		val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.sabda.alkitab&referrer=utm_source%3Dother_app%26utm_medium%3Dkamus_alkitab"))
		install(market)
		click(a, "lid:30912")
		assertEquals(market.data, shadowOf(a).nextStartedActivity.data)
		install(Intent("yuku.alkitab.action.VIEW"))
		// Once the VIEW action resolves, the lid's leading number reaches the extra as an int:
		// 30912-15 gives 30912.
		click(a, "lid:30912-15")
		assertEquals(30912, shadowOf(a).nextStartedActivity.getIntExtra("lid", 0))
		// A lid with no leading number, and an unknown scheme, each end in a dialog whose message
		// quotes the link.
		click(a, "lid:Yoh")
		assertTrue(dialogText().contains("tidak diawali bilangan: lid:Yoh"))
		click(a, "mailto:x@example.org")
		assertTrue(dialogText().contains("belum didukung: mailto:x@example.org"))
	}

	@Test
	fun goBack() {
		val a = startFromLauncher()
		open(a, "kaka")
		// The shadow WebView keeps no history of its own; each entry's title stands for the page's <title>.
		webview(a).pushEntryToHistory("kaka")
		click(a, "key:kakak")
		webview(a).pushEntryToHistory("kakak")
		// First back: the app calls goBack once, and the search box follows the previous entry's
		// title, kaka, with the pane still closed.
		a.onBackPressed()
		settle(a)
		assertEquals(1, webview(a).goBackInvocations)
		assertEquals("kaka", a.view<SearchView>(R.id.searchView).query.toString())
		assertFalse(a.pane.isOpen)
		// Second back reopens the pane instead of leaving; the third, with the pane open, finishes
		// the activity.
		a.onBackPressed()
		settle(a)
		assertTrue(a.pane.isOpen)
		a.onBackPressed()
		assertTrue(a.isFinishing)
	}

	@Test
	fun copyAndShare() {
		val a = startFromLauncher()
		open(a, "kakao")
		shadowOf(a).clickMenuItem(R.id.menuCopy)
		val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
		val text = clipboard.primaryClip!!.getItemAt(0).text.toString()
		// The copy is plain text: it starts with the word, holds the definition and contains no
		// tags.
		assertTrue(text.startsWith("kakao") && text.contains("pohon yang bijinya") && !text.contains("<"))
		assertEquals(app.getString(R.string.copied), ShadowToast.getTextOfLatestToast())

		shadowOf(a).clickMenuItem(R.id.menuShare)
		val chooser = shadowOf(a).nextStartedActivity
		assertEquals(Intent.ACTION_CHOOSER, chooser.action)
		// The chooser wraps the real share intent in EXTRA_INTENT; its text is the copied text,
		// with the share text ending in the store details link.
		val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
		assertTrue(shared.startsWith(text) && shared.endsWith("details?id=org.sabda.kamus"))
	}

	@Test
	fun about() {
		val a = startFromLauncher()
		shadowOf(a).clickMenuItem(R.id.menuAbout)
		assertTrue(dialogText().endsWith("Versi 1.3 (6)"))
	}

	@Test
	fun suggest() {
		// Capacity 1 holds the single POST expected; the handler runs on the server's thread while
		// the test waits on poll.
		val received = ArrayBlockingQueue<String>(1)
		// Port 0 lets the system pick a free port, read back from server.address.
		val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
		server.createContext("/") { ex ->
			received.add(ex.requestBody.readBytes().decodeToString())
			// A 204 with length -1 sends no body; being 2xx, it makes FeedbackSender remove the
			// entry.
			ex.sendResponseHeaders(204, -1)
			ex.close()
		}
		server.start()
		// FeedbackSender reads this property in trySend; without it, nothing is sent.
		System.setProperty(FeedbackSender.URL_PROPERTY, "http://127.0.0.1:${server.address.port}/")
		try {
			val a = startFromLauncher()
			open(a, "kita")
			shadowOf(a).clickMenuItem(R.id.menuSuggest)
			// Robolectric only records started intents, so the recorded intent is built into a
			// running wizard activity.
			val wizard = Robolectric.buildActivity(com.example.android.wizardpager.MainActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
			// Children follow the stub wizard's layout: word label, suggestion field, send button.
			val layout = wizard.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup
			assertEquals("kita", (layout.getChildAt(0) as TextView).text)
			(layout.getChildAt(1) as TextView).text = "tambahkan contoh"
			layout.getChildAt(2).performClick()
			// URL encoding turns the space into +; poll gives null after 10 seconds if no request
			// arrives, and the assertion then fails.
			assertEquals("word=kita&text=tambahkan+contoh", received.poll(10, TimeUnit.SECONDS))
		} finally {
			// Runs even when the test fails, so later tests see no property and no open server.
			System.clearProperty(FeedbackSender.URL_PROPERTY)
			server.stop(0)
		}
	}

	@Test
	fun viewIntent() {
		startFromLauncher()
		// A VIEW intent with a key extra opens that word directly: the title, the loaded
		// definition and the first row all follow it.
		val a = Robolectric.buildActivity(MainActivity::class.java, Intent("org.sabda.kamus.action.VIEW").putExtra("key", "pulang")).setup().get()
		idle()
		assertEquals("pulang", a.supportActionBar!!.title)
		assertTrue(webview(a).lastLoadDataWithBaseURL.data.contains("kembali ke rumah"))
		assertEquals("pulang", rows(a)[0].first)
	}

	@Test
	fun provider() {
		val cr = app.contentResolver
		// Joins each row's columns with |; use closes the cursor, and the !! fails the test on a
		// null cursor.
		fun column(uri: String) = cr.query(Uri.parse("content://org.sabda.kamus.provider/$uri"), null, null, null, null)!!.use { c ->
			(0 until c.count).map { c.moveToPosition(it); (0 until c.columnCount).joinToString("|") { i -> c.getString(i) } }
		}
		assertEquals(listOf("kaka", "kakak", "kakak tua", "kakao"), column("lookup?q=kak"))
		assertEquals(listOf("perasaan sayang"), column("define?key=kasih&mode=snippet"))
		assertTrue(column("define?key=kasih&mode=full")[0].contains("<a href=\"lid:30912\">"))
		// Columns are offset, length, text as written and key: pulang starts at 4 with length 6
		// and kita at 26 with 4, while aku, karena, dan and ada give no row.
		assertEquals(listOf("4|6|pulang|pulang", "26|4|kita|kita"), column("analyze?text=aku pulang karena dan ada kita"))
		// An unknown path gives a null cursor rather than an empty one.
		assertNull(cr.query(Uri.parse("content://org.sabda.kamus.provider/other"), null, null, null, null))
		// The provider declared in the manifest started with its authority known.
		assertEquals(listOf<String>(), ShadowLog.getLogsForTag(yuku.kbbiandroid.cp.Provider.TAG).map { it.msg })
	}

	@Test
	fun keepSearchAcrossRecreation() {
		val controller = launcher()
		search(controller.get(), "ka")
		val before = rows(controller.get())
		// Recreation rebuilds the activity, and the rows must come back without searching again.
		controller.recreate()
		idle()
		assertEquals(before, rows(controller.get()))
	}
}
