// Stand-in for the UTS host runtime (io.dcloud.uts), which is not served by any registry.
// The JavaScript globals, Number operators and String methods that the modules import.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.text.indexOf as ktIndexOf
import kotlin.text.lastIndexOf as ktLastIndexOf
import kotlin.text.replace as ktReplace
import kotlin.text.split as ktSplit
import kotlin.text.substring as ktSubstring

/** A JS number: whole values within Int range become Int, so they print as integers. */
internal fun jsNumber(value: Double): Number =
    if (value == Math.rint(value) && value >= Int.MIN_VALUE && value <= Int.MAX_VALUE) value.toInt() else value

/** Prints a number the way JavaScript does: 5.0 as "5". */
internal fun numberText(value: Number): String {
    val d = value.toDouble()
    return if (value is Double || value is Float) {
        if (d == Math.rint(d) && Math.abs(d) < 1e21) d.toLong().toString() else d.toString()
    } else {
        value.toString()
    }
}

operator fun Number.plus(other: Number): Number = jsNumber(toDouble() + other.toDouble())

operator fun Number.times(other: Number): Number = jsNumber(toDouble() * other.toDouble())

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = jsNumber(toDouble() + 1)

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

/** Leading whitespace and sign, then digits; NaN when there are none. */
fun parseInt(string: String?): Number {
    val match = Regex("^\\s*([+-]?\\d+)").find(string ?: "") ?: return Double.NaN
    return jsNumber(match.groupValues[1].toDouble())
}

fun Any.toString(radix: Number): String = when {
    this is Number && (this is Double || this is Float) -> numberText(this)
    this is Number -> java.lang.Long.toString(toLong(), radix.toInt())
    else -> toString()
}

fun Any?.toString_number_nullable(radix: Number = 10): String = this?.toString(radix) ?: "null"

fun String.toLowerCase(): String = lowercase()

fun String.toUpperCase(): String = uppercase()

fun String.includes(search: String): Boolean = contains(search)

fun String.indexOf(search: String): Number = ktIndexOf(search)

fun String.lastIndexOf(search: String): Number = ktLastIndexOf(search)

/** JS substring: both ends clamped to the string, swapped when start is past end. */
fun String.substring(start: Number, end: Number? = null): String {
    val a = start.toInt().coerceIn(0, length)
    val b = (end?.toInt() ?: length).coerceIn(0, length)
    return if (a <= b) ktSubstring(a, b) else ktSubstring(b, a)
}

fun String.split(separator: String): UTSArray<String> {
    val parts = UTSArray<String>()
    parts.addAll(ktSplit(separator))
    return parts
}

fun String.charAt(index: Number): String = getOrNull(index.toInt())?.toString() ?: ""

/** Replaces every occurrence, as the callers expect (quotes and spaces are stripped). */
fun String.replace(search: String, replacement: String): String = ktReplace(search, replacement)

private val intervals = ConcurrentHashMap<Int, Runnable>()
private val intervalIds = AtomicInteger()

/** Calls handler every ms milliseconds on the main looper until clearInterval. */
fun setInterval(handler: () -> Unit, ms: Number): Number {
    val id = intervalIds.incrementAndGet()
    val main = Handler(Looper.getMainLooper())
    val tick = object : Runnable {
        override fun run() {
            if (intervals.containsKey(id)) {
                handler()
                main.postDelayed(this, ms.toLong())
            }
        }
    }
    intervals[id] = tick
    main.postDelayed(tick, ms.toLong())
    return id
}

fun clearInterval(id: Number) {
    intervals.remove(id.toInt())?.let { Handler(Looper.getMainLooper()).removeCallbacks(it) }
}
