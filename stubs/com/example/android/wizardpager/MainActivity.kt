// Stand-in for the suggestion wizard (com.example.android.wizardpager), which no registry serves:
// one screen, built in code, that shows the word, takes the user's suggestion and queues it with
// FeedbackSender.
package com.example.android.wizardpager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import yuku.alkitabfeedback.FeedbackSender

class MainActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val word = intent.getStringExtra(EXTRA_word)
		val suggestion = EditText(this)
		val send = Button(this)
		send.text = "Kirim"
		send.setOnClickListener {
			val text = suggestion.text.toString().trim()
			if (text.isEmpty()) {
				suggestion.error = "Usulan masih kosong"
			} else {
				FeedbackSender.getInstance(this).run {
					addEntry(word, text)
					trySend()
				}
				finish()
			}
		}

		val layout = LinearLayout(this)
		layout.orientation = LinearLayout.VERTICAL
		layout.addView(TextView(this).also { it.text = word })
		layout.addView(suggestion)
		layout.addView(send)
		setContentView(layout)
	}

	companion object {
		const val EXTRA_word = "word"

		fun createIntent(context: Context, word: String?): Intent = Intent(context, MainActivity::class.java).putExtra(EXTRA_word, word)
	}
}
