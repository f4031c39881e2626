/*
 * Koin module that binds the Cache, Network and Security interfaces to their implementations.
 */
package com.ixdebex.connect.internal.di

import com.ixdebex.connect.internal.services.cache.Cache
import com.ixdebex.connect.internal.services.cache.CacheImpl
import com.ixdebex.connect.internal.services.network.Network
import com.ixdebex.connect.internal.services.network.NetworkImpl
import com.ixdebex.connect.internal.services.security.Security
import com.ixdebex.connect.internal.services.security.SecurityImpl
import org.koin.dsl.module

val componentsModule = module {
    // Each is a single, so Koin builds it on first request and then reuses that instance.
    single<Cache> { CacheImpl() }
    single<Network> { NetworkImpl() }
    single<Security> { SecurityImpl() }

}
