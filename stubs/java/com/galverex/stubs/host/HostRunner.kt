/*
 * Part of the stand-in host: the Robolectric runner that the tests and the host launcher use.
 * It registers the stand-in "AndroidKeyStore" provider before Robolectric creates GalveRexApp,
 * as a device has its keystore before any app starts, and it starts the content providers the
 * manifest declares (Robolectric does not), so WorkManager initialises through androidx.startup
 * as on a device. Each test is a new process: the process-wide start-up and WorkManager go with it.
 */
package com.galverex.stubs.host

import android.content.pm.PackageManager
import com.galverex.stubs.keystore.AndroidKeyStoreStub
import java.lang.reflect.Method
import org.robolectric.DefaultTestLifecycle
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.TestLifecycle

class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init { AndroidKeyStoreStub.install() }

    override fun getTestLifecycleClass(): Class<out TestLifecycle> = HostLifecycle::class.java

    class HostLifecycle : DefaultTestLifecycle() {
        override fun beforeTest(method: Method) {
            super.beforeTest(method)
            val app = RuntimeEnvironment.getApplication()
            val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
            for (info in providers) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(info.name) as Class<android.content.ContentProvider>
                Robolectric.buildContentProvider(cls).create(info)
            }
        }

        override fun afterTest(method: Method) {
            for ((cls, field) in listOf(
                "androidx.work.impl.WorkManagerImpl" to "sDelegatedInstance",
                "androidx.work.impl.WorkManagerImpl" to "sDefaultInstance",
                "androidx.startup.AppInitializer" to "sInstance",
            )) Class.forName(cls).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
            super.afterTest(method)
        }
    }
}
