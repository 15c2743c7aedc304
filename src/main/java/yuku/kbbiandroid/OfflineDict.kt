/*
 * Serves definitions from a dictionary bundled as assets. On first use the index is parsed once
 * into a map from each lowercased headword to the chunk file, byte offset and byte length of its
 * definition. Each lookup trims and lowercases its input, then reads that byte range from the
 * chunk asset and decodes it as UTF-8. All three lookups are synchronized on the object, so they
 * run one at a time.
 */
package yuku.kbbiandroid

import java.io.BufferedInputStream
import java.util.Collections
import java.util.Locale
import yuku.kbbiandroid.util.Utf8Reader

object OfflineDict {
	// Index lines are "chunkIndex@pos@len@key\n", keyed by the lowercased key
	val d: LinkedHashMap<String, Entry> by lazy {
		val res = LinkedHashMap<String, Entry>()

		val u = Utf8Reader(BufferedInputStream(yuku.afw.App.context.assets.open("dictdata/index.txt")))
		// Holds the current field or key, so each must be shorter than 1000 characters.
		val cs = CharArray(1000)
		var pos = 0
		var field = 0
		var chunkIndex = 0
		var entryPos = 0
		var entryLen = 0

		while (true) {
			val c = u.read()
			if (c < 0) {
				break
			}

			if (field < 3) {
				if (c == '@'.code) {
					when (field) {
						0 -> chunkIndex = String(cs, 0, pos).toInt()
						1 -> entryPos = String(cs, 0, pos).toInt()
						2 -> entryLen = String(cs, 0, pos).toInt()
					}
					field++
					pos = 0
					continue
				} else {
					cs[pos] = c.toChar()
				}
			} else {
				if (c == '\n'.code) {
					val key = String(cs, 0, pos)
					// A later key with the same lowercase form replaces the earlier value but
					// keeps the earlier place in the map order.
					res[key.lowercase(Locale.getDefault())] = Entry(
						key = key,
						chunkIndex = chunkIndex,
						pos = entryPos,
						len = entryLen,
					)
					field = 0
					pos = 0
					continue
				} else {
					cs[pos] = c.toChar()
				}
			}

			pos++
		}
		u.close()

		res
	}

	private val keys by lazy {
		ArrayList(d.keys)
	}

	/**
	 * Returns the normalized word if the dictionary has a definition for it.
	 *
	 * Otherwise, returns null.
	 */
	@Synchronized
	fun hasDefinition(_word: String): String? {
		val word = _word.trim().lowercase(Locale.getDefault())
		d[word] ?: return null
		return word
	}

	@Synchronized
	fun getDefinition(_word: String): String? {
		val word = _word.trim().lowercase(Locale.getDefault())
		val entry = d[word] ?: return null

		val content = yuku.afw.App.context.assets.open(String.format("dictdata/arti_%03d.txt", entry.chunkIndex))
		val input = BufferedInputStream(content)
		// skip may pass fewer bytes than asked, so it repeats until pos bytes are passed or it
		// passes none.
		var skipped = 0L
		while (skipped < entry.pos) {
			val count = input.skip(entry.pos - skipped)
			if (count <= 0) break
			skipped += count
		}
		val buffer = ByteArray(entry.len)
		var pos = 0
		while (true) {
			val count = input.read(buffer, pos, buffer.size - pos)
			if (count < 0) break
			pos += count
			if (pos == buffer.size) break
		}

		input.close()

		return buffer.decodeToString()
	}

	@Synchronized
	fun listCandidates(_query: String, max: Int): List<String> {
		val query = _query.trim().lowercase(Locale.getDefault())
		val res = mutableListOf<String>()

		if (query.isEmpty()) return res
		// digit or a-z
		if (!(query[0] in 'a'..'z' || query[0] in '0'..'9')) return res

		val startPos = run {
			// binarySearch needs the keys sorted, so the index must list them in ascending
			// lowercase order. A miss returns minus the insertion point minus one, which is turned
			// back into the insertion point here.
			var pos = Collections.binarySearch(keys, query)
			if (pos < 0) {
				pos = -pos - 1
			}
			pos
		}

		// Only max slots from the start are checked, so the result holds at most max words.
		for (i in startPos until startPos + max) {
			if (i >= keys.size) break

			val key = keys[i]
			if (key.startsWith(query)) {
				res.add(key)
			}
		}

		return res
	}

	data class Entry(
		val key: String,
		val chunkIndex: Int,
		val pos: Int,
		val len: Int
	)
}
