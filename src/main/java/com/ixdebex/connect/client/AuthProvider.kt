/*
 * Hosts the SDK's entry point inside a ContentProvider that serves no data. When the system
 * creates the provider, onCreate stores it in the companion object and hands its context to
 * ContextHolder. A caller then runs initialize with a ClientConfig, which builds an ApiService and
 * performs the key exchange. Only if that exchange succeeds is the ApiService published as
 * authService, which apiInstance returns. wipeData clears the cache and reports the result.
 */
package com.ixdebex.connect.client

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import androidx.annotation.AnyThread
import com.ixdebex.connect.internal.ContextHolder
import com.ixdebex.connect.internal.features.initialize.models.response.InitializeResponse
import com.ixdebex.connect.internal.services.cache.manager.CacheManager

class AuthProvider : ContentProvider() {
    lateinit var authService: IAuthenticationService
    internal lateinit var clientConfig: ClientConfig

    companion object {
        private lateinit var instance: AuthProvider
        /**
         * Throws UninitializedPropertyAccessException if read before onCreate has run, or before
         * an initialize call whose key exchange succeeded.
         */
        val apiInstance: IAuthenticationService get() = instance.authService
        fun getInstance(): AuthProvider {
            return instance
        }

    }


    /**
     * Every content operation is a no-op: delete and update report zero rows, and query, insert
     * and getType return null.
     */
    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    @AnyThread
    fun initialize(clientConfig: ClientConfig, onInitialized: (InitializeResponse) -> Unit) {
        this.clientConfig = clientConfig

        val apiService = ApiService(clientConfig)

        // The service is only exposed once the key exchange has succeeded
        apiService.exchangeKeys { initResponse ->
            if (initResponse.isSuccess()) {
                authService = apiService
            }

            // onInitialized fires on failure too, so callers must check isSuccess before touching
            // apiInstance.
            onInitialized(initResponse)
        }

    }


    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }


    override fun onCreate(): Boolean {
        instance = this
        ContextHolder.init(this.context!!)
        return true
    }


    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }


    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    /**
     * The callback runs synchronously on the calling thread with the Boolean returned by
     * CacheManager.clear.
     */
    fun wipeData(callback: (Boolean)-> Unit) {
        callback(CacheManager().clear())
    }
}
