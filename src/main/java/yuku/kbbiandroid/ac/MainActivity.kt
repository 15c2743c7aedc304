/*
 * Hosts a word list and a definition fragment inside a sliding pane layout. Picking a word shows
 * its definition and closes the list pane, while the up button and the back key reopen it. A view
 * action carrying a key extra shows that word and broadcasts ACTION_CHANGE_WORD with it. The
 * options menu offers an about dialog with the version name and code, and a suggestion screen
 * started with the current word.
 */
package yuku.kbbiandroid.ac

import android.animation.LayoutTransition
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import androidx.slidingpanelayout.widget.SlidingPaneLayout
import yuku.kbbiandroid.App
import yuku.kbbiandroid.R
import yuku.kbbiandroid.ac.base.BaseActivity
import yuku.kbbiandroid.fr.DefinitionFragment
import yuku.kbbiandroid.fr.WordListFragment

class MainActivity : BaseActivity() {
    /**
     * These lazy lookups only work after setContentView, which onCreate calls before their first
     * use.
     */
    val pane by lazy { view(R.id.pane) as SlidingPaneLayout }
    private val wordListFragment by lazy { fragment(R.id.fragment_word_list) as WordListFragment }
    val definitionFragment by lazy { fragment(R.id.fragment_definition) as DefinitionFragment }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        wordListFragment.listener = object : WordListFragment.Listener {
            override fun onWordSelected(word: String) {
                definitionFragment.showDefinition(word, true)

                pane.closePane()
            }
        }

        pane.openPane()
        pane.setPanelSlideListener(object : SlidingPaneLayout.SimplePanelSlideListener() {
            override fun onPanelOpened(panel: View) {
                // Up is shown only while the list pane is closed in slideable mode, where the two
                // panes do not fit side by side.
                if (pane.isSlideable) {
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                }
            }

            override fun onPanelClosed(panel: View) {
                if (pane.isSlideable) {
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                }
            }
        })

        // If the view with this id is a ViewGroup, changes to its children are animated.
        findViewById<View>(org.sabda.kamus.R.id.action_bar).let { actionBar ->
            if (actionBar is ViewGroup) {
                actionBar.layoutTransition = LayoutTransition()
            }
        }

        handleIntent(intent)
    }

    private fun handleIntent(i: Intent) {
        if (i.action == packageName + ".action.VIEW") {
            // Runs the work later on the UI thread, after onCreate has returned.
            window.decorView.post {
                i.getStringExtra("key")?.let { key ->
                    if (definitionFragment.showDefinition(key, true)) {
                        App.lbm.sendBroadcast(Intent(WordListFragment.ACTION_CHANGE_WORD).putExtra("word", key))
                    }
                }

                if (pane.isSlideable) {
                    pane.closePane()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Opens the list and still falls through to the superclass result, as menuSuggest
            // does.
            android.R.id.home -> pane.openPane()
            R.id.menuAbout -> {
                AlertDialog.Builder(this)
                    .setTitle(R.string.about_title)
                    .setMessage(
                        HtmlCompat.fromHtml(
                            getString(
                                R.string.about_text,
                                yuku.afw.App.getVersionName(),
                                yuku.afw.App.getVersionCode(),
                            ), HtmlCompat.FROM_HTML_MODE_LEGACY
                        )
                    )
                    .setPositiveButton(R.string.ok, null)
                    .show()

                return true
            }
            R.id.menuSuggest -> {
                startActivity(com.example.android.wizardpager.MainActivity.createIntent(
                    yuku.afw.App.context,
                    definitionFragment.currentWord,
                ))
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // The definition fragment gets the first chance to consume back. After that, a closed
        // sliding list is reopened before the activity handles back.
        if (definitionFragment.onBackPressed()) return

        if (pane.isSlideable && !pane.isOpen) {
            pane.openPane()
        } else {
            super.onBackPressed()
        }
    }
}
