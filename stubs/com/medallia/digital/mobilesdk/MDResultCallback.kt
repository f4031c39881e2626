// Stand-in for the Medallia Digital SDK's result callback.
package com.medallia.digital.mobilesdk

interface MDResultCallback {
    fun onSuccess()
    fun onError(error: MDExternalError)
}
