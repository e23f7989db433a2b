package uts.sdk.modules.zHttpServer

import java.io.InputStream

/**
 * A request body sent with Transfer-Encoding: chunked, decoded: reads give the chunks' data, and
 * -1 once the last (zero-size) chunk and its trailers are read, so on a kept-alive connection the
 * read ends there instead of waiting for the socket to close.
 */
internal class ChunkedBodyStream(private val raw: InputStream) : InputStream() {
  private var left = 0
  private var done = false

  private fun line(): String {
    val sb = StringBuilder()
    var c = raw.read()
    while (c != -1 && c != '\n'.code) {
      sb.append(c.toChar())
      c = raw.read()
    }
    return sb.toString().trim()
  }

  override fun read(): Int {
    val one = ByteArray(1)
    return if (read(one, 0, 1) == -1) -1 else one[0].toInt() and 0xff
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (done) return -1
    if (left == 0) {
      // A chunk starts with its size in hex, maybe followed by ";extensions".
      left = line().substringBefore(';').trim().toInt(16)
      if (left == 0) {
        // Trailers, if any, end at a blank line.
        while (line() != "") { }
        done = true
        return -1
      }
    }
    val r = raw.read(b, off, if (len < left) len else left)
    if (r == -1) {
      done = true
      return -1
    }
    left -= r
    if (left == 0) line()
    return r
  }
}
