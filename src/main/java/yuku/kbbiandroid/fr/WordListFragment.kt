/*
 * Shows a searchable list of dictionary candidates for a query, with a one-line plain-text
 * definition preview on each row. Each query change, and each ACTION_CHANGE_WORD broadcast, starts
 * a background lookup of up to 50 candidates that replaces any earlier lookup. Its result goes to
 * displayCandidates, which gives the adapter the candidates and an empty shared definitions list,
 * then starts HintLoader to fill that list in candidate order and refresh the list view. Tapping a
 * row stores selectedWord, moves the highlight to that row and tells the listener. The last query
 * is saved in the state bundle and looked up again when the activity is recreated.
 */
package yuku.kbbiandroid.fr

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.Pair
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.text.HtmlCompat

import java.util.ArrayList
import java.util.Collections
import java.util.Locale

import yuku.afw.V
import yuku.afw.widget.EasyAdapter
import yuku.kbbiandroid.App
import yuku.kbbiandroid.OfflineDict
import yuku.kbbiandroid.R
import yuku.kbbiandroid.fr.base.BaseFragment

class WordListFragment : BaseFragment() {

    /**
     * Callback set by the host; it receives the word of the tapped row.
     */
    interface Listener {
        fun onWordSelected(word: String)
    }

    /**
     * Themed inflater created in onCreateView and reused by WordAdapter.newView, so list rows get
     * the same AppCompat theme; it is null until onCreateView runs.
     */
    var inflater: LayoutInflater? = null
    /**
     * Latest candidate lookup; each new query cancels it and replaces it.
     */
    private var task: AsyncTask<String, Int, Pair<List<String>, List<String>>>? = null
    lateinit var searchView: SearchView
        private set

    var adapter: WordAdapter? = null
    private var hintLoader: HintLoader? = null

    var listener: Listener? = null

    /**
     * Compared with exact equality in bindView to pick the highlighted row.
     */
    var selectedWord: String? = null

    private lateinit var lsWords: ListView

    lateinit var empty: TextView
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        this.inflater = LayoutInflater.from(ContextThemeWrapper(activity, org.sabda.kamus.R.style.Theme_AppCompat))
        return this.inflater!!.inflate(R.layout.fragment_word_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Looked up again for each new view, so a view made again is wired up too.
        searchView = view(R.id.searchView)
        lsWords = view(R.id.lsWords)
        empty = view(R.id.empty)
        searchView.setOnQueryTextListener(searchWidget_queryText)
        searchView.isSubmitButtonEnabled = false

        adapter = WordAdapter()
        lsWords.setAdapter(adapter)
        // Position indexes candidates directly, because the adapter adds no header rows.
        lsWords.setOnItemClickListener { adapterView, view, position, id ->
            searchView.clearFocus()

            selectedWord = adapter?.candidates?.get(position)
            // Redraws the list so the highlight moves to the tapped row.
            adapter?.notifyDataSetChanged()

            listener?.onWordSelected(selectedWord!!)
        }

        // The empty view shows whenever getCount is 0, which includes before the first query.
        lsWords.setEmptyView(empty)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs only on recreation, and calls getCandidates directly on the main thread instead of
        // through the background task.
        if (savedInstanceState != null) {
            val lastQuery = savedInstanceState.getString(SS_lastQuery)
            if (lastQuery != null) {
                displayCandidates(lastQuery, getCandidates(lastQuery))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // changeWordListener receives ACTION_CHANGE_WORD only between onStart and onStop.
        App.lbm.registerReceiver(changeWordListener, IntentFilter(ACTION_CHANGE_WORD))
    }

    override fun onStop() {
        super.onStop()
        App.lbm.unregisterReceiver(changeWordListener)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(SS_lastQuery, searchView.query.toString())
    }

    private fun backgroundShowCandidates(query: String) {
        // cancel(false) lets a running lookup finish but skips its onPostExecute, so only the
        // newest query reaches displayCandidates.
        task?.cancel(false)
        task = object : AsyncTask<String, Int, Pair<List<String>, List<String>>>() {
            override fun doInBackground(vararg arg: String): Pair<List<String>, List<String>> {
                return getCandidates(arg[0])
            }

            override fun onPostExecute(candidates: Pair<List<String>, List<String>>) {
                displayCandidates(query, candidates)
            }
        }
        task?.execute(query)
    }

    private fun displayCandidates(query: String, candidates: Pair<List<String>, List<String>>) {
        // The not-found message is set on every update and is visible only when the list is empty.
        empty.text = getString(R.string.word_not_found, query)

        adapter!!.setData(candidates.first, candidates.second)
        // No HintLoader is started for an empty result, because there are no definitions to fetch.
        if (candidates.first.isNotEmpty()) {
            hintLoader?.cancel(false)
            // The second list is the empty synchronized list from getCandidates; HintLoader
            // appends one definition per candidate, in order, so index i of definitions always
            // belongs to index i of candidates.
            hintLoader = HintLoader(candidates.first, candidates.second as MutableList<String>)
            hintLoader!!.execute()
        }
    }

    private val searchWidget_queryText: SearchView.OnQueryTextListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextChange(newText: String): Boolean {
            val query = newText.trim()
            // Blank or whitespace-only text keeps the current list and returns false.
            if (query.isNotEmpty()) {
                backgroundShowCandidates(query)
                return true
            }
            return false
        }

        override fun onQueryTextSubmit(query: String): Boolean {
            // Returning false leaves submission to SearchView's default handling.
            return false
        }
    }

    private fun getCandidates(query: String): Pair<List<String>, List<String>> {
        // At most 50 candidates; the definitions list starts empty and is filled later by
        // HintLoader on a worker thread while bindView reads it, hence synchronized.
        val candidates = OfflineDict.listCandidates(query, 50)
        return Pair.create(candidates, Collections.synchronizedList(ArrayList<String>()))
    }

    private val changeWordListener: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Example: an extra of " Rumah " stores "rumah" as selectedWord, while the search box
            // and the lookup use " Rumah " unchanged.
            val word = intent.getStringExtra("word") ?: ""
            selectedWord = word.trim().toLowerCase(Locale.getDefault())
            searchView.setQuery(word, false)
            backgroundShowCandidates(word)
        }
    }

    inner class WordAdapter : EasyAdapter() {
        var candidates: List<String>? = null
        /**
         * Shared with HintLoader, which appends to it; it can be shorter than candidates while
         * loading.
         */
        private var definitions: List<String>? = null

        fun setData(candidates: List<String>, definitions: List<String>) {
            this.candidates = candidates
            this.definitions = definitions
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            // Returns 0 before the first setData.
            return candidates?.size ?: 0
        }

        override fun newView(position: Int, parent: ViewGroup): View {
            return inflater!!.inflate(R.layout.item_word, null)
        }

        override fun bindView(view: View, position: Int, parent: ViewGroup) {
            val text1 = V.get<TextView>(view, android.R.id.text1)
            val text2 = V.get<TextView>(view, android.R.id.text2)
            val word = candidates!![position]

            text1.text = word

            text2.setSingleLine()
            text2.ellipsize = TextUtils.TruncateAt.END

            // Rows without a loaded definition show a blank preview. Example: with 50 candidates
            // and 12 definitions loaded, positions 12 to 49 are blank until the next refresh.
            val definition = if (position < definitions!!.size) definitions!![position] else null
            if (definition == null) {
                text2.text = ""
            } else {
                // Takes the snippet, renders its HTML to plain text, replaces non-breaking spaces
                // with ordinary ones, then trims the result.
                text2.text = HtmlCompat.fromHtml(getSnippet(definition), HtmlCompat.FROM_HTML_MODE_LEGACY).toString().replace("\u00A0", " ").trim()
            }

            // Recycled row views can still carry an earlier highlight, so every row that is not
            // selected is reset to color 0, which is transparent.
            if (word == selectedWord) {
                view.setBackgroundColor(0xFF00796B.toInt())
            } else {
                view.setBackgroundColor(0)
            }
        }

    }

    /**
     * Fetches definitions one by one off the main thread, appending each to the list that the
     * adapter reads.
     */
    inner class HintLoader(private val candidates: List<String>, private val definitions: MutableList<String>) : AsyncTask<Void?, Void?, Void?>() {
        override fun doInBackground(vararg params: Void?): Void? {
            for (word in candidates) {
                // A missing definition is stored as "" so that index i still matches candidate i;
                // it shows as an empty preview.
                definitions.add(OfflineDict.getDefinition(word) ?: "")
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            // The list is refreshed only once, after all definitions are loaded.
            adapter!!.notifyDataSetChanged()
        }
    }

    companion object {
        val ACTION_CHANGE_WORD: String = WordListFragment::class.java.name + ".action.CHANGE_WORD"
        private const val SS_lastQuery = "lastQuery"
        /**
         * Returns the text between the first <ringkasan> and the next </ringkasan>, or the whole
         * definition if either tag is missing. Example: for "a<ringkasan>b</ringkasan>c",
         * iRingkasan is 1, iRingkasanEnd is 12, and the closing tag is at 13, so the result is
         * substring(12, 13), which is "b".
         */
        fun getSnippet(definition: String): String {
            val iRingkasan = definition.indexOf("<ringkasan>")
            val snippet: String
            if (iRingkasan == -1) {
                snippet = definition
            } else {
                // 11 is the length of "<ringkasan>"
                val iRingkasanEnd = iRingkasan + 11
                val iRingkasanEndEnd = definition.indexOf("</ringkasan>", iRingkasanEnd)
                snippet = if (iRingkasanEndEnd == -1) {
                    definition
                } else {
                    definition.substring(iRingkasanEnd, iRingkasanEndEnd)
                }
            }
            return snippet
        }
    }
}
