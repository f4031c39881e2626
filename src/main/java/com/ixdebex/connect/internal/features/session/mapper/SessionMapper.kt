/*
 * Converts a client SessionRequest into the internal SessionRequestEntity sent to open a session,
 * copying the required fields and adding optional ones only when they hold a value.
 */
package com.ixdebex.connect.internal.features.session.mapper

import com.ixdebex.connect.client.models.session.SessionRequest
import com.ixdebex.connect.internal.features.session.models.request.Idp
import com.ixdebex.connect.internal.features.session.models.request.SessionRequestEntity

internal object SessionMapper {

    fun mapFromRequest(request: SessionRequest): SessionRequestEntity {
        return SessionRequestEntity(
            clientId = request.clientId,
            redirectUri = request.redirectUri,
            scopes = request.scopes,
            tenant = request.tenant,
        ).apply {
            // A null or empty token leaves accessToken at its null default, so an empty string is
            // never sent.
            if (!request.accessToken.isNullOrEmpty()) {
                this.accessToken = request.accessToken
            }
            // An idp object is attached only for a non-empty provider name; otherwise idp stays
            // null.
            if (!request.providerName.isNullOrEmpty()) {
                this.idp = Idp(request.providerName)
            }
        }
    }
}
