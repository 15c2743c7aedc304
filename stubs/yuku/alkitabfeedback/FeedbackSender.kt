// Stand-in for the feedback library's yuku.alkitabfeedback.FeedbackSender, which no registry
// serves. Entries stay queued in SharedPreferences until the endpoint that the system property
// "feedback.url" names accepts them with a 2xx answer.
package yuku.alkitabfeedback

import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

class FeedbackSender private constructor(context: Context) {
	private val prefs = context.getSharedPreferences("feedback", Context.MODE_PRIVATE)

	@Synchronized
	fun addEntry(word: String?, text: String) {
		val body = "word=" + URLEncoder.encode(word ?: "", "UTF-8") + "&text=" + URLEncoder.encode(text, "UTF-8")
		prefs.edit().putString(UUID.randomUUID().toString(), body).commit()
	}

	fun trySend() {
		val url = System.getProperty(URL_PROPERTY) ?: return
		Thread { send(url) }.start()
	}

	@Synchronized
	private fun send(url: String) {
		for ((key, body) in prefs.all) {
			try {
				val conn = URL(url).openConnection() as HttpURLConnection
				conn.requestMethod = "POST"
				conn.doOutput = true
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
				conn.outputStream.use { it.write(body.toString().toByteArray()) }
				if (conn.responseCode / 100 == 2) prefs.edit().remove(key).commit()
				conn.disconnect()
			} catch (e: IOException) {
				Log.w(TAG, "entry stays queued", e)
			}
		}
	}

	companion object {
		const val TAG = "FeedbackSender"
		const val URL_PROPERTY = "feedback.url"
		private var instance: FeedbackSender? = null

		@Synchronized
		fun getInstance(context: Context): FeedbackSender {
			return instance ?: FeedbackSender(context.applicationContext).also { instance = it }
		}
	}
}
