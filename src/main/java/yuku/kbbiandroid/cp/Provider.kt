/*
 * Answers read-only queries from other apps against the offline dictionary through three URI
 * paths, each building its result as an in-memory MatrixCursor. attachInfo captures the authority
 * before the base class calls onCreate, onCreate refuses to start without one and initializes
 * app-wide state, and the lazy matcher later uses that authority to route each query. A missing
 * query parameter gives an empty cursor rather than an error, an unmatched path gives null, and
 * the type and write operations throw.
 */
package yuku.kbbiandroid.cp

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log
import yuku.afw.App
import yuku.kbbiandroid.OfflineDict
import yuku.kbbiandroid.fr.WordListFragment
import yuku.kbbiandroid.util.TextAnalyzer

class Provider: ContentProvider() {
	/**
	 * Built lazily because authority is only known after attachInfo; building earlier would
	 * register the patterns without an authority.
	 */
	private val uriMatcher: UriMatcher by lazy {
		val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

		uriMatcher.addURI(authority, "lookup", URI_lookup)
		uriMatcher.addURI(authority, "define", URI_define)
		uriMatcher.addURI(authority, "analyze", URI_analyze)
		uriMatcher
	}

	/**
	 * Set by attachInfo before super.attachInfo calls onCreate.
	 */
	private var authority: String? = null

	override fun attachInfo(context: Context?, info: ProviderInfo) {
		authority = info.authority
		super.attachInfo(context, info)
	}

	override fun onCreate(): Boolean {
		if (authority == null) {
			Log.e(TAG, "No authority defined for this provider")
			return false
		}
		App.initWithAppContext(context?.applicationContext)
		yuku.kbbiandroid.App.staticInit()
		return true
	}

	/**
	 * content://authority/lookup?q=kaka
	 * content://authority/define?key=kaka&mode=snippet
	 * content://authority/define?key=kaka&mode=full
	 * content://authority/analyze?text=aku pulang karena kita ingin berkumpul segera
	 */
	override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
		// The first match call builds the lazy matcher, so this relies on attachInfo having
		// already set authority.
		return when (uriMatcher.match(uri)) {
			URI_lookup -> {
				val projection = arrayOf("key")
				val query = uri.getQueryParameter("q")
				val c = MatrixCursor(projection)

				if (query == null) return c

				// At most 100 candidate keys are requested for the query string, and each becomes
				// one single-column row.
				val keys = OfflineDict.listCandidates(query, 100)
				for (key in keys) {
					c.addRow(arrayOf(key))
				}
				c
			}
			URI_define -> {
				val projection = arrayOf("definition")
				val key = uri.getQueryParameter("key")
				val mode = uri.getQueryParameter("mode")
				val c = MatrixCursor(projection)

				if (key == null) return c

				// An unknown key yields an empty cursor with no rows, not a null cursor.
				val definition = OfflineDict.getDefinition(key) ?: return c
				// Any mode other than exactly "snippet", including an absent mode, returns the
				// full definition.
				val writtenDefinition = if (mode == "snippet") WordListFragment.getSnippet(definition) else definition
				c.addRow(arrayOf(writtenDefinition))
				c
			}
			URI_analyze -> {
				val text = uri.getQueryParameter("text")
				val projection = arrayOf("offset", "len", "orig_text", "key")
				val c = MatrixCursor(projection)

				if (text == null) return c

				val terms = TextAnalyzer.analyze(text)
				for (term in terms) {
					// Values are added in the projection's column order: offset, len, orig_text,
					// key.
					c.addRow(arrayOf(term.offset, term.len, term.orig_word, term.key))
				}
				c
			}
			else -> null
		}
	}

	override fun getType(uri: Uri): String? {
		throw UnsupportedOperationException()
	}

	override fun insert(uri: Uri, values: ContentValues?): Uri? {
		throw UnsupportedOperationException()
	}

	override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
		throw UnsupportedOperationException()
	}

	override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
		throw UnsupportedOperationException()
	}

	companion object {
		val TAG: String = Provider::class.java.simpleName
		/**
		 * These codes are distinct from UriMatcher.NO_MATCH (-1), which match returns for
		 * unregistered paths and which falls to the null branch in query.
		 */
		const val URI_lookup = 1
		const val URI_define = 2
		const val URI_analyze = 3
	}
}
