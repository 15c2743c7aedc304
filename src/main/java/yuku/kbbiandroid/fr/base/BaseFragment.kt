package yuku.kbbiandroid.fr.base

import android.view.View

import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    /**
     * Finds a view by id in this fragment's current layout.
     *
     * @return The view if found.
     * @throws IllegalArgumentException if there is no layout or the id is not in it.
     */
    fun <T : View> view(id: Int): T {
        // Call only while the fragment has a view, after onCreateView; the message names the id by
        // its resource name.
        return view?.findViewById<T>(id) ?: throw IllegalArgumentException("ID could not be found in current layout: " + resources.getResourceName(id))
    }
}
