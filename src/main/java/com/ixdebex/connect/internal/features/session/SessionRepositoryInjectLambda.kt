/*
 * Supplies the lazy initializer behind SessionRepository.network. Invoking it asks Koin's root
 * scope for a Network and passes the stored qualifier and parameters, which SessionRepository sets
 * to null.
 */
package com.ixdebex.connect.internal.features.session

import com.ixdebex.connect.internal.services.network.Network
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Resolves the Network instance from the Koin root scope
internal class SessionRepositoryInjectLambda(
    private val koinComponent: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Network {
    override fun invoke(): Network {
        return koinComponent.getKoin().scopeRegistry.rootScope.get(Network::class, qualifier, parameters)
    }
}
