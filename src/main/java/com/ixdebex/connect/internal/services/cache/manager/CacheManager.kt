package com.ixdebex.connect.internal.services.cache.manager

import android.content.SharedPreferences

import androidx.security.crypto.b_2

import com.ixdebex.connect.internal.ContextHolder
import com.ixdebex.connect.internal.utils.decodeNoWrap
import com.ixdebex.connect.internal.utils.encodeNoWrap
import com.ixdebex.connect.internal.utils.toKey

import java.lang.reflect.Type

import nd.a_2

import u7.d_2

/**
 * This class is used to manage cache data securely. It uses the Jetpack Security library to
 * encrypt and decrypt the data using the Advanced Encryption Standard (AES) algorithm.
 */
internal class CacheManager : a_2 {
    companion object {
        private const val ENCRYPTED_SECURE_FILE = "encrypted.secure.file"
    }

    private val gson: d_2 = d_2()
    private lateinit var securedSharedPreferences: SharedPreferences

    init {
        createKeystore()
    }

    private fun createKeystore() {
        val masterKey = b_2.b_3(ContextHolder.appContext)
            .c(b_2.c_2.AES256_GCM)
            .a()

        securedSharedPreferences = androidx.security.crypto.a_2.a(
            ContextHolder.appContext,
            ENCRYPTED_SECURE_FILE.toKey(),
            masterKey,
            androidx.security.crypto.a_2.d_2.AES256_SIV,
            androidx.security.crypto.a_2.e_2.AES256_GCM
        )
    }

    fun clear() = securedSharedPreferences
        .edit()
            .clear()
        .commit()

    fun getByteArray(key: String): ByteArray? {
        return getString(key)?.decodeNoWrap()
    }

    fun getLong(key: String) = securedSharedPreferences
        .getLong(key.toKey(), 0)

    fun <T> getObject(key: String, type: Type) = getString(key).run{
        d_2().k(this, type) as T
    }

    fun getString(key: String) = securedSharedPreferences
        .getString(key.toKey(), null)

    fun saveByteArray(key: String, value: ByteArray) {
        securedSharedPreferences.edit().run{
            saveString(key, value.encodeNoWrap())
            return@run apply()
        }
    }

    fun saveLong(key: String, value: Long) {
        securedSharedPreferences.edit().run {
            putLong(key.toKey(), value)
            return@run apply()
        }
    }

    fun <T> saveObject(key: String, value: T) {
        securedSharedPreferences.edit().run{
            saveString(key, gson.r(value))
            return@run apply()
        }
    }

    fun saveString(key: String, value: String) {
        securedSharedPreferences.edit().run{
            putString(key.toKey(), value)
            return@run apply()
        }
    }

}
