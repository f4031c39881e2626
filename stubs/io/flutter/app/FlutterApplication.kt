// Stand-in for the Flutter engine's Application base class; the engine itself is not rebuilt.
package io.flutter.app

import android.app.Application

open class FlutterApplication : Application()
