/*
 * Koin module that serves the Android context registered at Koin startup.
 */
package com.ixdebex.connect.internal.di

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val appModule = module {
    single<Context> {
        androidContext()
    }
}
