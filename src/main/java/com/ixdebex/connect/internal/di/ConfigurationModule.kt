/*
 * Builds a Koin module that serves the given ClientConfig.
 */
package com.ixdebex.connect.internal.di

import com.ixdebex.connect.client.ClientConfig
import org.koin.dsl.module

fun configurationModule(clientConfig: ClientConfig) = module {
    // Factory reruns per lookup, yet returns the same captured object.
    factory<ClientConfig> {
        clientConfig
    }
}
