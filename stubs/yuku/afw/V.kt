// Stand-in for the app framework library's yuku.afw.V, which no registry serves: a typed view lookup.
package yuku.afw

import android.view.View

object V {
	fun <T : View> get(view: View, id: Int): T = view.findViewById<T>(id)!!
}
