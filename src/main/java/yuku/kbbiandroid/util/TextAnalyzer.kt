/*
 * Finds runs of letters, digits, apostrophes and hyphens in text and returns offset, length, word
 * and dictionary key for each run OfflineDict defines, skipping a few excluded keys.
 */
package yuku.kbbiandroid.util

import java.util.regex.Pattern

import yuku.kbbiandroid.OfflineDict

object TextAnalyzer {
	private val tokenizer = Pattern.compile("[A-Za-z'\\d-]+")
	private val exceptions: HashSet<String> by lazy { hashSetOf("dan", "akan", "ada", "teman", "asa", "enak") }

	data class AnalyzeRow(val offset: Int, val len: Int, val orig_word: String, val key: String)

	fun analyze(text: String): List<AnalyzeRow> {
		val res = ArrayList<AnalyzeRow>()
		val m = tokenizer.matcher(text)
		while (m.find()) {
			val original = m.group()
			val key = OfflineDict.hasDefinition(original)
			// A null key means no definition; the exclusion check tests the returned key, not the
			// original word.
			if (key != null && key !in exceptions) {
				res.add(AnalyzeRow(m.start(), m.end() - m.start(), original, key))
			}
		}
		return res
	}
}
