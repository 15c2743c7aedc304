/*
 * Starts the application by running a one-time static setup that calls trySend on the feedback
 * sender. It then builds an analytics tracker with automatic activity tracking, exception
 * reporting and advertising-ID collection, and the companion exposes that tracker together with
 * the local broadcast manager.
 */
package yuku.kbbiandroid

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import yuku.alkitabfeedback.FeedbackSender

class App: yuku.afw.App() {
	override fun onCreate() {
		super.onCreate()
		staticInit()

		val analytics = GoogleAnalytics.getInstance(yuku.afw.App.context)
		APP_TRACKER = analytics.newTracker(yuku.afw.App.context.getString(R.string.ga_trackingId)).also {
			it.enableAutoActivityTracking(true)
			it.enableExceptionReporting(true)
			it.enableAdvertisingIdCollection(true)
		}
		analytics.enableAutoActivityReports(this)
	}

	companion object {
		private var initted = false

		fun staticInit() {
			if (initted) return
			initted = true

			FeedbackSender.getInstance(yuku.afw.App.context).trySend()
		}

		/**
		 * Assigned only in onCreate, so reading tracker before that throws.
		 */
		private lateinit var APP_TRACKER: Tracker
		@get:Synchronized val tracker: Tracker get() = APP_TRACKER

		/**
		 * Local broadcast manager.
		 */
		val lbm: LocalBroadcastManager
			get() = LocalBroadcastManager.getInstance(yuku.afw.App.context)
	}
}
