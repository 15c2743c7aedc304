// Stand-in for the app framework library's yuku.afw.widget.EasyAdapter, which no registry serves:
// a BaseAdapter that reuses convertView or makes a new view, then binds it.
package yuku.afw.widget

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

abstract class EasyAdapter : BaseAdapter() {
	abstract fun newView(position: Int, parent: ViewGroup): View

	abstract fun bindView(view: View, position: Int, parent: ViewGroup)

	override fun getItem(position: Int): Any? = null

	override fun getItemId(position: Int): Long = position.toLong()

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		val view = convertView ?: newView(position, parent)
		bindView(view, position, parent)
		return view
	}
}
