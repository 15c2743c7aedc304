// Stand-in for Google Analytics (GoogleAnalytics, Tracker, HitBuilders), whose classes no registry
// serves: a tracker that logs each hit and sends nothing.
package com.google.android.gms.analytics

import android.app.Application
import android.content.Context
import android.util.Log

class GoogleAnalytics private constructor() {
	fun newTracker(trackingId: String): Tracker = Tracker(trackingId)

	fun enableAutoActivityReports(application: Application) {}

	companion object {
		fun getInstance(context: Context): GoogleAnalytics = GoogleAnalytics()
	}
}

class Tracker(private val trackingId: String) {
	fun enableAutoActivityTracking(enabled: Boolean) {}

	fun enableExceptionReporting(enabled: Boolean) {}

	fun enableAdvertisingIdCollection(enabled: Boolean) {}

	fun send(params: Map<String, String>) {
		Log.i("Tracker", "$trackingId $params")
	}
}

class HitBuilders {
	class EventBuilder(category: String, action: String) {
		private val params = mutableMapOf("category" to category, "action" to action)

		fun setLabel(label: String): EventBuilder = also { params["label"] = label }

		fun build(): Map<String, String> = params
	}
}
