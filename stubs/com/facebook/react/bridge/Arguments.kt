/*
 * Stand-in for React Native's Arguments and its map and array types, backed by Java collections
 * instead of native ones. Conversion follows React Native: numbers become doubles, maps and lists
 * are converted deeply, and any other value type is refused.
 */
package com.facebook.react.bridge

interface ReadableMap {
    fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap

interface ReadableArray {
    fun size(): Int

    fun getInt(index: Int): Int

    fun toArrayList(): ArrayList<Any?>
}

open class WritableNativeMap : WritableMap {
    internal val values = LinkedHashMap<String, Any?>()

    override fun toHashMap(): HashMap<String, Any?> = HashMap(values.mapValues { (_, value) -> unwrap(value) })
}

class JavaOnlyArray(private val values: List<Any?>) : ReadableArray {
    override fun size(): Int = values.size

    override fun getInt(index: Int): Int = (values[index] as Number).toInt()

    override fun toArrayList(): ArrayList<Any?> = ArrayList(values.map(::unwrap))

    companion object {
        @JvmStatic
        fun of(vararg values: Any?): JavaOnlyArray = JavaOnlyArray(values.map(::convert))
    }
}

private fun unwrap(value: Any?): Any? = when (value) {
    is ReadableMap -> value.toHashMap()
    is ReadableArray -> value.toArrayList()
    else -> value
}

private fun convert(value: Any?): Any? = when (value) {
    null, is Boolean, is String, is ReadableMap, is ReadableArray -> value
    is Number -> value.toDouble()
    is Map<*, *> -> Arguments.makeNativeMap(value.entries.associate { (key, item) -> key as String to item })
    is List<*> -> JavaOnlyArray(value.map(::convert))
    is Array<*> -> JavaOnlyArray(value.map(::convert))
    else -> throw IllegalArgumentException("Could not convert ${value.javaClass}")
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = WritableNativeMap()

    @JvmStatic
    fun makeNativeMap(map: Map<String, Any?>?): WritableNativeMap {
        val nativeMap = WritableNativeMap()
        map?.forEach { (key, value) -> nativeMap.values[key] = convert(value) }
        return nativeMap
    }
}
