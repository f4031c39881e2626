/*
 * Holds the media type strings for UTF-8 JSON bodies and form-encoded bodies.
 */
package com.ixdebex.connect.internal.services.network.models

internal enum class ContentType( val value: String ) {
    APPLICATION_JSON("application/json; charset=utf-8"),
    FORM_URL_ENCODED("application/x-www-form-urlencoded")
}
