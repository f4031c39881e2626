/*
 * Wraps one EncryptedSharedPreferences file, opened at construction with an AES256-GCM master key,
 * and offers typed get and save helpers over it. Every key name passes through toKey before use.
 * Byte arrays are stored as strings through encodeNoWrap and decodeNoWrap, and objects as Gson
 * JSON strings, so all three share getString and saveString underneath. Writes use apply, while
 * clear uses commit.
 */
package com.ixdebex.connect.internal.services.cache.manager

import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.ixdebex.connect.internal.ContextHolder
import com.ixdebex.connect.internal.utils.decodeNoWrap
import com.ixdebex.connect.internal.utils.encodeNoWrap
import com.ixdebex.connect.internal.utils.toKey

import java.lang.reflect.Type

import com.google.gson.Gson
import org.koin.core.component.KoinComponent

/**
 * This class is used to manage cache data securely. It uses the Jetpack Security library to
 * encrypt and decrypt the data using the Advanced Encryption Standard (AES) algorithm.
 */
internal class CacheManager : KoinComponent {
    companion object {
        private const val ENCRYPTED_SECURE_FILE = "encrypted.secure.file"
    }

    private val gson: Gson = Gson()
    private lateinit var securedSharedPreferences: SharedPreferences

    /**
     * Runs in the constructor, so ContextHolder.appContext must be set before any CacheManager is
     * created.
     */
    init {
        createKeystore()
    }

    private fun createKeystore() {
        val masterKey = MasterKey.Builder(ContextHolder.appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // Key names are encrypted with AES256-SIV and values with AES256-GCM; the file name itself
        // also goes through toKey.
        securedSharedPreferences = EncryptedSharedPreferences.create(
            ContextHolder.appContext,
            ENCRYPTED_SECURE_FILE.toKey(),
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Uses commit, so it writes synchronously and returns whether the write succeeded.
     */
    fun clear() = securedSharedPreferences
        .edit()
            .clear()
        .commit()

    fun getByteArray(key: String): ByteArray? {
        return getString(key)?.decodeNoWrap()
    }

    fun getLong(key: String) = securedSharedPreferences
        .getLong(key.toKey(), 0)

    /**
     * A missing key gives a null string, which Gson turns into a null result rather than an
     * exception.
     */
    fun <T> getObject(key: String, type: Type) = getString(key).run{
        gson.fromJson<T>(this, type)
    }

    fun getString(key: String) = securedSharedPreferences
        .getString(key.toKey(), null)

    fun saveByteArray(key: String, value: ByteArray) {
        securedSharedPreferences.edit().run{
            saveString(key, value.encodeNoWrap())
            apply()
        }
    }

    fun saveLong(key: String, value: Long) {
        securedSharedPreferences.edit().run {
            putLong(key.toKey(), value)
            apply()
        }
    }

    fun <T> saveObject(key: String, value: T) {
        securedSharedPreferences.edit().run{
            saveString(key, gson.toJson(value))
            apply()
        }
    }

    fun saveString(key: String, value: String) {
        securedSharedPreferences.edit().run{
            putString(key.toKey(), value)
            apply()
        }
    }

}
