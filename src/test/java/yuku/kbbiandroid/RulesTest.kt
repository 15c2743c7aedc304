/*
 * Checks the app's rules in isolation under Robolectric. It covers OfflineDict lookup, candidates
 * and definitions, and Utf8Reader on whole and cut-off byte sequences. It also covers
 * TextAnalyzer's word finding and WordListFragment's snippet extraction. Last, it checks how the
 * content provider answers queries without parameters and calls it does not support.
 */
package yuku.kbbiandroid

import android.content.ContentValues
import android.net.Uri
import java.io.ByteArrayInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yuku.kbbiandroid.fr.WordListFragment
import yuku.kbbiandroid.util.TextAnalyzer
import yuku.kbbiandroid.util.Utf8Reader

@RunWith(RobolectricTestRunner::class)
class RulesTest {
	@Test
	fun offlineDict() {
		assertEquals("@", OfflineDict.hasDefinition("@"))
		// The query is trimmed and lowercased to give the key, while the entry keeps its
		// capitalised form in key.
		assertEquals("kalimantan", OfflineDict.hasDefinition("  KALIMANTAN "))
		assertEquals("Kalimantan", OfflineDict.d["kalimantan"]!!.key)
		assertNull(OfflineDict.hasDefinition("kak"))

		// Candidates are trimmed and lowercased too, and the second argument caps the count: only
		// two of the four kak words come back.
		assertEquals(listOf("kaka", "kakak"), OfflineDict.listCandidates(" Kak", 2))
		assertEquals(listOf<String>(), OfflineDict.listCandidates("@", 10))
		assertEquals(listOf<String>(), OfflineDict.listCandidates("", 10))

		assertEquals("<b>Ka·li·man·tan</b> <i>n</i> <ringkasan>pulau besar di Indonesia — dahulu disebut Borneo</ringkasan>", OfflineDict.getDefinition("kalimantan"))
		assertNull(OfflineDict.getDefinition("xyz"))
	}

	@Test
	fun utf8Reader() {
		fun read(vararg bytes: Int): IntArray {
			val r = Utf8Reader(ByteArrayInputStream(ByteArray(bytes.size) { bytes[it].toByte() }))
			return generateSequence { r.read().takeIf { it >= 0 } }.toList().toIntArray()
		}
		assertArrayEquals("aé—".map { it.code }.toIntArray(), read(*"aé—".toByteArray().map { it.toInt() and 0xff }.toIntArray()))
		// A lead byte with nothing after it is dropped at the end of input, and so is a three-byte
		// sequence cut after two bytes.
		assertArrayEquals(intArrayOf('a'.code), read('a'.code, 0xc3))
		assertArrayEquals(intArrayOf(), read(0xe2, 0x80))
	}

	@Test
	fun textAnalyzer() {
		assertEquals(
			listOf(TextAnalyzer.AnalyzeRow(0, 5, "Kakak", "kakak"), TextAnalyzer.AnalyzeRow(10, 4, "KITA", "kita")),
			TextAnalyzer.analyze("Kakak Dan KITA kafé")
		)
	}

	@Test
	fun snippet() {
		assertEquals("xy", WordListFragment.getSnippet("a<ringkasan>xy</ringkasan>z"))
		// Without a closing tag, the input is returned unchanged.
		assertEquals("a<ringkasan>xy", WordListFragment.getSnippet("a<ringkasan>xy"))
		assertEquals("plain", WordListFragment.getSnippet("plain"))
	}

	@Test
	fun providerErrors() {
		val cr = RuntimeEnvironment.getApplication().contentResolver
		val base = "content://org.sabda.kamus.provider/"
		// With no q, key or text parameter, each path gives an empty cursor that still names its
		// first column.
		for ((path, column) in listOf("lookup" to "key", "define" to "definition", "analyze" to "offset")) {
			cr.query(Uri.parse(base + path), null, null, null, null)!!.use {
				assertEquals(0, it.count)
				assertEquals(column, it.columnNames[0])
			}
		}
		// The provider is read-only: getType, insert and delete each throw
		// UnsupportedOperationException.
		assertThrows { cr.getType(Uri.parse(base + "lookup")) }
		assertThrows { cr.insert(Uri.parse(base + "lookup"), ContentValues()) }
		assertThrows { cr.delete(Uri.parse(base + "lookup"), null, null) }
	}

	private fun assertThrows(block: () -> Unit) {
		org.junit.Assert.assertThrows(UnsupportedOperationException::class.java) { block() }
	}
}
