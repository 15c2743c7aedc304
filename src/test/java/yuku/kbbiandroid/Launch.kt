package yuku.kbbiandroid

import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPausedAsyncTask
import yuku.afw.V
import yuku.kbbiandroid.ac.MainActivity

/**
 * Starts the app as a tap on its launcher icon does, types the query given with -Dquery (if any),
 * and prints what the screen shows. Run with: mvn -B test -Dtest=Launch -Dquery=kak
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
	@Test
	fun launch() {
		val a = startFromLauncher()
		System.getProperty("query")?.let { search(a, it) }
		println("title: " + a.supportActionBar?.title)
		println("search: " + a.view<SearchView>(R.id.searchView).query)
		val rows = rows(a)
		if (rows.isEmpty()) println("empty: " + a.view<TextView>(R.id.empty).text)
		for ((word, snippet) in rows) println("$word | $snippet")
	}
}

/** Background work (candidates, snippets) runs when started; idle() then delivers its results and ends animations. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

fun launcher(): ActivityController<out MainActivity> {
	ShadowPausedAsyncTask.overrideExecutor { it.run() }
	// A tap on the launcher icon leaves the screen in touch mode.
	InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
	val app = RuntimeEnvironment.getApplication()
	val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
	val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(MainActivity::class.java), intent).setup()
	idle()
	return controller
}

fun startFromLauncher() = launcher().get()

fun search(a: MainActivity, query: String) {
	a.view<SearchView>(R.id.searchView).setQuery(query, false)
	idle()
}

fun rows(a: MainActivity): List<Pair<String, String>> {
	val list = a.view<ListView>(R.id.lsWords)
	return (0 until list.adapter.count).map { i ->
		val row = list.adapter.getView(i, null, list)
		V.get<TextView>(row, android.R.id.text1).text.toString() to V.get<TextView>(row, android.R.id.text2).text.toString()
	}
}
