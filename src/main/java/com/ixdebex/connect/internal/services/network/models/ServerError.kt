/*
 * Holds the error field that Gson reads from a server error body.
 */
package com.ixdebex.connect.internal.services.network.models

import com.google.gson.annotations.SerializedName

internal data class ServerError(@SerializedName("error") val error: String?)
