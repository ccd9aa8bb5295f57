/*
 * Wraps one private SharedPreferences file. init must run before any get, put or clear, or the
 * lateinit field throws. Every write uses commit, so it finishes synchronously on the calling
 * thread.
 */
package com.velvefen.shopmanager.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * 全局存储：所有进程内的键值都放在同一个 SharedPreferences 文件里
 */
object RemoteSharedPreference {
    /**
     * Set only by init.
     */
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        sp = context.getSharedPreferences("remote_sp", Context.MODE_PRIVATE)
    }

    // 没有该键时返回 default（默认空串）
    fun getString(key: String?, default: String = ""): String = sp.getString(key, default) ?: default

    fun getBoolean(key: String?, default: Boolean = false): Boolean = sp.getBoolean(key, default)

    // value 为 null 时删除该键；立即写入文件，进程随后被结束（如关闭服务）也不丢失
    fun put(key: String?, value: String?) { sp.edit().putString(key, value).commit() }

    fun put(key: String?, value: Boolean) { sp.edit().putBoolean(key, value).commit() }

    /**
     * Long values can be written here, but this object has no matching getter.
     */
    fun put(key: String?, value: Long) { sp.edit().putLong(key, value).commit() }

    /**
     * Removes every key in the file.
     */
    fun clear() { sp.edit().clear().commit() }
}
