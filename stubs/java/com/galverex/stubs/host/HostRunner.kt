/*
 * Part of the stand-in host: the Robolectric runner that the tests and the host launcher use.
 * It registers the stand-in "AndroidKeyStore" provider before Robolectric creates GalveRexApp,
 * as a device has its keystore before any app starts, and it starts the content providers the
 * manifest declares (Robolectric does not), so WorkManager initialises through androidx.startup
 * as on a device, on Wi-Fi, with free storage and the sticky battery state a device has, and
 * with the accessibility framework's focus search (HostAccessibilityNodeInfo). Each test is a
 * new process: the process-wide start-up and WorkManager go with it.
 */
package com.galverex.stubs.host

import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.BatteryManager
import com.galverex.stubs.keystore.AndroidKeyStoreStub
import java.lang.reflect.Method
import org.robolectric.DefaultTestLifecycle
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.TestLifecycle
import org.junit.runners.model.FrameworkMethod

class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init { AndroidKeyStoreStub.install() }

    override fun getTestLifecycleClass(): Class<out TestLifecycle> = HostLifecycle::class.java

    /** The host's own shadows, the same for every test, so all share one sandbox. */
    override fun getExtraShadows(method: FrameworkMethod): Array<Class<*>> = arrayOf(HostAccessibilityNodeInfo::class.java)

    class HostLifecycle : DefaultTestLifecycle() {
        override fun beforeTest(method: Method) {
            super.beforeTest(method)
            val app = RuntimeEnvironment.getApplication()
            // A device always holds the sticky battery broadcast (WorkManager's battery
            // constraint reads it); Robolectric starts without one.
            @Suppress("DEPRECATION")
            app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL))
            // Free storage, as a device has (Robolectric reports none): 4 GB of 4 KiB blocks.
            ShadowStatFs.registerStats("/", 2_000_000, 1_000_000, 1_000_000)
            // The device is on a working Wi-Fi network (Robolectric's default one is offline).
            val cm = app.getSystemService(ConnectivityManager::class.java)
            @Suppress("DEPRECATION")
            Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            val caps = ShadowNetworkCapabilities.newInstance()
            Shadows.shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            for (c in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                    NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) Shadows.shadowOf(caps).addCapability(c)
            Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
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
