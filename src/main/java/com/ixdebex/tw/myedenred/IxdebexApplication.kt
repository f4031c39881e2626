/*
 * Application class for the Flutter app that starts the Medallia SDK when the process is created;
 * intercept is enabled only in the success callback, after initialization finishes, so an init
 * error leaves it off.
 */
package com.ixdebex.tw.myedenred

import com.medallia.digital.mobilesdk.MDExternalError
import com.medallia.digital.mobilesdk.MDResultCallback
import com.medallia.digital.mobilesdk.MedalliaDigital
import io.flutter.app.FlutterApplication

internal class IxdebexApplication : FlutterApplication() {

    override fun onCreate() {
        super.onCreate()

        MedalliaDigital.init(
            this,
            "YOUR_MEDALLIA_API_TOKEN",
            object : MDResultCallback {
                override fun onSuccess() {
                    MedalliaDigital.enableIntercept()
                }

                override fun onError(error: MDExternalError) {
                }
            }
        )
    }
}
