/*
 * Part of the stand-in host: the Robolectric runner that the tests and the host launcher use.
 * It registers the stand-in "AndroidKeyStore" provider before Robolectric creates GalveRexApp,
 * as a device has its keystore before any app starts.
 */
package com.galverex.stubs.host

import com.galverex.stubs.keystore.AndroidKeyStoreStub
import org.robolectric.RobolectricTestRunner

class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init { AndroidKeyStoreStub.install() }
}
