/*
 * Checks that Robolectric creates IxdebexApplication from the manifest and that, after app start,
 * MedalliaDigital reports its intercept as enabled.
 */
package com.ixdebex.tw.myedenred

import com.medallia.digital.mobilesdk.MedalliaDigital
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun androidCreatesTheApplicationFromTheManifestAndMedalliaTurnsTheInterceptOn() {
        assertEquals(IxdebexApplication::class.java, RuntimeEnvironment.getApplication().javaClass)
        assertTrue(MedalliaDigital.isInterceptEnabled)
    }
}
