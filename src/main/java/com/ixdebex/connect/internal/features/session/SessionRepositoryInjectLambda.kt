package com.ixdebex.connect.internal.features.session

import com.ixdebex.connect.internal.services.network.Network

// Resolves the Network instance from the Koin root scope
class SessionRepositoryInjectLambda(
    private val koinComponent: nd.a_2,
    private val qualifier: wd.a_2?,
    private val parameters: l9.a_2?
) : () -> Network {
    override fun invoke(): Network {
        // qualifier and parameters are passed straight through; SessionRepository supplies null
        // for both.
        return koinComponent.getKoin().e().e().f(Network::class, qualifier, parameters)
    }
}
