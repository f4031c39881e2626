/*
 * Keeps one Android Context that the whole process can reach.
 */
package com.ixdebex.connect.internal

import android.content.Context

object ContextHolder {
    /**
     * Reading this before init runs throws UninitializedPropertyAccessException.
     */
    lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context
    }
}
