package yuku.kbbiandroid.ac.base

import android.view.View
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Finds a view that was identified by the id attribute from the XML that was
     * processed in [.onCreate]. This difference with
     * [View.findViewById] is that the return value is already
     * typed-cast and when the id could not be found in the layout, an IllegalArgumentException is thrown.
     *
     * @param id ID of the view to look for.
     * @throws IllegalArgumentException if the specified ID does not exist in current layout.
     */
    fun <T : View?> view(@IdRes id: Int): T {
        // The lookup only covers the layout set in onCreate; a null result is turned into an
        // exception so callers never receive null.
        val view = findViewById<View?>(id)
        if (view == null) {
            // getResourceName throws Resources.NotFoundException if the id is not a resource at
            // all, so the message is only built for real ids.
            throw IllegalArgumentException("ID could not be found in current layout: " + resources.getResourceName(id))
        }
        // The generic cast is unchecked, so a mismatched T fails at the caller's assignment, not
        // here.
        return view as T
    }

    /**
     * Finds a fragment that was identified by the id attribute from the XML that was
     * processed in [.onCreate]. This difference with
     * [FragmentManager.findFragmentById]
     * is that the return value is already
     * typed-cast and when the id could not be found in the layout, an IllegalArgumentException is thrown.
     *
     * @param id ID of the fragment to look for.
     * @throws IllegalArgumentException if the specified ID does not exist in current layout.
     */
    fun <T : Fragment> fragment(@IdRes id: Int): T {
        // Only fragments already added to the support FragmentManager are found; a null result
        // throws below.
        val fragment = supportFragmentManager.findFragmentById(id)
        if (fragment == null) {
            throw IllegalArgumentException("ID could not be found in current layout: " + resources.getResourceName(id))
        }
        return fragment as T
    }
}
