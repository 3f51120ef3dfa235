/*
 * Part of the stand-in host: starts the app in Robolectric as Android would (GalveRexApp
 * created by the runner, then the activity that the launcher intent names) and prints whether
 * the core opened and the text that the screen shows.
 */
package com.galverex.stubs.host

import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.galverex.mobile.GalveRexApp
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(HostRunner::class)
class HostLauncher {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<GalveRexApp>()
        println(app.coreError?.let { "coreError: $it" } ?: "core: open")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, Intent(launch)).setup().get()
        println("activity: ${cls.simpleName} up")
        val screen = Screen(activity)
        screen.idle(20)
        screen.texts().forEach { println("screen: $it") }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Request.method(HostLauncher::class.java, "start"))
            result.failures.forEach { System.err.println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
