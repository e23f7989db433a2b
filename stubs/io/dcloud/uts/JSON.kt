// Stand-in for the UTS host runtime (io.dcloud.uts), which is not served by any registry.
// JSON and console as the JavaScript layer has them.
package io.dcloud.uts

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object JSON {
    fun stringify(value: Any?): String = when (value) {
        null -> "null"
        is String -> JSONObject.quote(value)
        is Number -> numberText(value)
        is Boolean -> value.toString()
        is UTSJSONObject -> value.toMap().entries.joinToString(",", "{", "}") { JSONObject.quote(it.key) + ":" + stringify(it.value) }
        is List<*> -> value.joinToString(",", "[", "]") { stringify(it) }
        else -> JSONObject.quote(value.toString())
    }

    /**
     * Reads only the first value and accepts org.json's lenient forms, so trailing text and
     * unquoted words pass here, where JavaScript's JSON.parse throws.
     */
    fun parse(text: String): Any? = fromOrgJson(JSONTokener(text).nextValue())

    private fun fromOrgJson(value: Any?): Any? = when (value) {
        is JSONObject -> UTSJSONObject().also { obj -> value.keys().forEach { obj[it] = fromOrgJson(value.get(it)) } }
        is JSONArray -> UTSArray<Any?>().also { array -> for (i in 0 until value.length()) array.add(fromOrgJson(value.get(i))) }
        JSONObject.NULL -> null
        else -> value
    }
}

object console {
    fun log(vararg args: Any?) = println(line(args))

    fun warn(vararg args: Any?) = System.err.println(line(args))

    fun error(vararg args: Any?) = System.err.println(line(args))

    private fun line(args: Array<out Any?>): String = args.joinToString(" ") { if (it is Number) numberText(it) else it.toString() }
}
