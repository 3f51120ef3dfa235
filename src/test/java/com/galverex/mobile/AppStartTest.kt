package com.galverex.mobile

import androidx.test.core.app.ApplicationProvider
import com.galverex.stubs.host.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class AppStartTest {
    @Test
    fun appOpensTheCoreWithTheKeystoreKey() {
        val app = ApplicationProvider.getApplicationContext<GalveRexApp>()
        assertNull(app.coreError)
        assertEquals("auto", CoreBridge.getSettings().getOrThrow().getJSONObject("stt").getString("language"))
    }
}
