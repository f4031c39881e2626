// Stand-in for the Medallia Digital SDK's error type.
package com.medallia.digital.mobilesdk

class MDExternalError(val message: String)
