package yuku.kbbiandroid.util

import java.io.Closeable
import java.io.InputStream

class Utf8Reader(private val in_: InputStream) : Closeable {
	override fun close() {
		in_.close()
	}

	/**
	 * Read the next char
	 *
	 * @return -1 if end of stream or the read char otherwise.
	 */
	fun read(): Int {
		val first_read = in_.read()
		if (first_read == -1) return -1

		if (first_read < 0x80) {
			return first_read
		} else {
			// 2 or more bytes
			val second_read = in_.read()
			// A sequence cut off by the end of the stream also returns -1, dropping its partial
			// bytes.
			if (second_read == -1) return -1

			val res: Int
			val remaining: Int
			if (first_read < 0xe0) {
				// 2 bytes
				res = (first_read and 0x1f) shl 6
				// Example: bytes C3 A9 give (0x03 shl 6) or 0x29 = 0xE9.
				remaining = second_read and 0x3f
			} else {
				// 3 bytes
				val third_read = in_.read()
				if (third_read == -1) return -1

				res = ((first_read and 0x0f) shl 12) or ((second_read and 0x3f) shl 6)
				remaining = third_read and 0x3f
			}

			return res or remaining
		}
	}
}
