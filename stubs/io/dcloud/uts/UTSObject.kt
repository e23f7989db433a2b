// Stand-in for the UTS host runtime (io.dcloud.uts), which is not served by any registry.
// Typed objects, keyed JSON objects, arrays, maps and JS callbacks as the modules use them.
package io.dcloud.uts

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSObject

/** A keyed JSON object; subclasses carry typed fields of their own. */
open class UTSJSONObject {
    private val fields = LinkedHashMap<String, Any?>()

    operator fun get(key: String): Any? = fields[key]

    operator fun set(key: String, value: Any?) {
        fields[key] = value
    }

    fun getString(key: String): String? = fields[key] as? String

    fun getNumber(key: String): Number? = fields[key] as? Number

    fun getJSON(key: String): UTSJSONObject? = fields[key] as? UTSJSONObject

    fun toMap(): kotlin.collections.Map<String, Any?> = LinkedHashMap(fields)
}

/** A JS array: a list with length, push and indexing by any Number. */
open class UTSArray<E> : ArrayList<E>() {
    val length: Number
        get() = size

    fun push(vararg items: E): Number {
        addAll(items.asList())
        return size
    }

    operator fun get(index: Number): E = get(index.toInt())
}

fun <E> _uA(vararg items: E): UTSArray<E> {
    val array = UTSArray<E>()
    array.addAll(items.asList())
    return array
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
    val obj = UTSJSONObject()
    for (pair in pairs) {
        obj[pair.first] = pair.second
    }
    return obj
}

/** A JS Map, built from [key, value] pairs. */
@Suppress("UNCHECKED_CAST")
open class Map<K, V>(entries: UTSArray<*>? = null) : LinkedHashMap<K, V>() {
    init {
        entries?.forEach { entry ->
            val pair = entry as List<*>
            put(pair[0] as K, pair[1] as V)
        }
    }
}

/** A JS function handed to native code; fnJS caches the native wrapper made for it. */
open class UTSCallback(private val function: (args: Array<out Any?>) -> Any?) {
    var fnJS: Any? = null

    operator fun invoke(vararg args: Any?): Any? = function(args)
}
