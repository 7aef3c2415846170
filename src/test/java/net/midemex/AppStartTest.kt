/*
 * Drives the app's first start under Robolectric. Launching the launcher activity should lead to
 * AskLocation, and answering the permission request should open MainActivity at step "1". A second
 * launch should then go straight to MainActivity. launch, show and next wrap the Robolectric steps
 * and print each screen's texts.
 */
package net.midemex

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import net.midemex.ui.askLocation.AskLocation
import net.midemex.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start: the launcher's activity, then AskLocation on a first run, then the map. Run alone it
 * prints what each screen shows (the README's start command).
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val app = ApplicationProvider.getApplicationContext<MvpApp>()

    private fun launch(): Activity {
        // The launcher intent names the start activity, so the test follows whatever the manifest
        // declares.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return show(Robolectric.buildActivity(type, intent).setup().get())
    }

    private fun <T : Activity> show(activity: T): T {
        println("[${activity.javaClass.simpleName}] " + shownTexts(activity.window.decorView).joinToString(" | "))
        return activity
    }

    private fun next(activity: Activity): Intent {
        // Three seconds of fake main-looper time let delayed starts fire before the next started
        // activity is read. The result is null when nothing started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun firstRunAsksForTheLocationThenShowsTheMapAndLaterGoesStraightThere() {
        val toAsk = next(launch())
        assertEquals(AskLocation::class.java.name, toAsk.component!!.className)

        val ask = show(Robolectric.buildActivity(AskLocation::class.java, toAsk).setup().get())
        // The permission is granted on the shadow app first, so later permission checks see it.
        // The result callback is then called by hand, because no real dialog appears.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ask.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        val toMain = shadowOf(ask).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)

        host(app)
        val main = show(Robolectric.buildActivity(MainActivity::class.java, toMain).setup().get())
        assertEquals("1", main.currentStep)

        // Once AskLocation has run, a fresh launch is expected to skip it.
        assertEquals(MainActivity::class.java.name, next(launch()).component!!.className)
    }
}
