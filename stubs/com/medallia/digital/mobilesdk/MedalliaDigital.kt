// Stand-in for the Medallia Digital SDK (not served by any registry): init answers through the
// callback, and enableIntercept records that the intercept is on. Nothing of the SDK is rebuilt.
package com.medallia.digital.mobilesdk

import android.app.Application

object MedalliaDigital {
    var isInterceptEnabled = false
        private set

    /** A blank API token answers onError; any other answers onSuccess. */
    fun init(application: Application, apiToken: String, callback: MDResultCallback) {
        if (apiToken.isBlank()) callback.onError(MDExternalError("API token is blank"))
        else callback.onSuccess()
    }

    fun enableIntercept() {
        isInterceptEnabled = true
    }
}
