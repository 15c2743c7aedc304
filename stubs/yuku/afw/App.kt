// Stand-in for the app framework library's yuku.afw.App, which no registry serves: an open
// Application that keeps the app context and reads the app's version from its package info.
package yuku.afw

import android.app.Application
import android.content.Context

open class App : Application() {
	override fun onCreate() {
		super.onCreate()
		initWithAppContext(applicationContext)
	}

	companion object {
		lateinit var context: Context

		fun initWithAppContext(appContext: Context?) {
			if (appContext != null) context = appContext
		}

		private val packageInfo get() = context.packageManager.getPackageInfo(context.packageName, 0)

		fun getVersionName(): String? = packageInfo.versionName

		fun getVersionCode(): Int = packageInfo.versionCode
	}
}
