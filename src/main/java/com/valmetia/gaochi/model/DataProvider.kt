/*
 * Wraps the default MMKV store as one app-wide cache for primitives, string sets and JSON models.
 * Each put writes through the shared instance and commits at once. putModel turns models into Gson
 * JSON strings. The getModel overloads read them back through getString, so a missing key or an
 * empty string yields null.
 */
package com.valmetia.gaochi.model

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import java.util.Collections

/**
 * 数据提供者
 */
object DataProvider {
    private val mmkv = MMKV.defaultMMKV()

    /**
     * 获取字符串缓存数据
     * @param key
     * @return
     */
    fun getString(key: String, def: String = ""): String {
        // Falls back to def only when the key is absent; the !! assumes a stored key always yields
        // a string.
        return if (mmkv.containsKey(key)) mmkv.getString(key, def)!! else def
    }

    /**
     * 设置字符串缓存数据
     * @param key
     * @param value
     */
    fun putString(key: String, value: String) {
        mmkv.putString(key, value).commit()
    }

    /**
     * 设置int值
     * @param key
     * @param value
     */
    fun putInt(key: String, value: Int) {
        mmkv.putInt(key, value).commit()
    }

    /**
     * 设置float值
     * @param key
     * @param value
     */
    fun putFloat(key: String, value: Float) {
        mmkv.putFloat(key, value).commit()
    }

    /**
     * 设置long值
     * @param key
     * @param value
     */
    fun putLong(key: String, value: Long) {
        mmkv.putLong(key, value).commit()
    }

    /**
     * 设置boolean值
     * @param key
     * @param value
     */
    fun putBoolean(key: String, value: Boolean) {
        mmkv.putBoolean(key, value).commit()
    }

    /**
     * 存储string set集合
     * @param key
     * @param value
     */
    fun putStringSet(key: String, value: Set<String>) {
        mmkv.putStringSet(key, value).commit()
    }

    /**
     * A stored -1 cannot be told from the default, so pass another def where -1 is a real value.
     */
    fun getInt(name: String, def: Int = -1): Int = mmkv.getInt(name, def)

    fun getLong(name: String, def: Long = -1): Long = mmkv.getLong(name, def)

    fun getFloat(name: String, def: Float = -1f): Float = mmkv.getFloat(name, def)

    fun getBoolean(name: String, def: Boolean = false): Boolean = mmkv.getBoolean(name, def)

    fun getStringSet(name: String, default: MutableSet<String> = Collections.emptySet()): MutableSet<String>? = mmkv.getStringSet(name, default)

    /**
     * Reified T lets callers write getModel<Foo>(key), but a generic T such as List<Foo> loses its
     * element type here, so use the TypeToken overload.
     */
    inline fun <reified T : Any> getModel(name: String): T? {
        val json = getString(name)
        return if (!TextUtils.isEmpty(json)) Gson().fromJson(json, T::class.java)
        else null
    }

    fun <T> getModel(name: String, token: TypeToken<T>): T? {
        val json = getString(name)
        return if (!TextUtils.isEmpty(json)) Gson().fromJson(json, token.type)
        else null
    }

    fun <T> getModel(name: String, classOf: Class<T>): T? {
        val json = getString(name)
        return if (!TextUtils.isEmpty(json)) Gson().fromJson(json, classOf) else null
    }

    fun <T> putModel(key: String, model: T) {
        if (model == null) {
            // Null is stored as an empty string, which every getModel overload reads back as null.
            putString(key, "")
        } else {
            val json = Gson().toJson(model)
            putString(key, json)
        }
    }
}
