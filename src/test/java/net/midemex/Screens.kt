/*
 * Helpers for the Robolectric tests: they drive the app's screens as a user would and keep the
 * main looper running while the app's own threads talk to the local web server. host must run
 * before any screen that binds ConnectXmpp, and logIn builds on it. waitUntil is the polling loop
 * that logIn, startedFor and the tests all rely on. opened, startedFor and logIn take entries off
 * Robolectric's queues of started activities and services, so a later query sees only what was
 * started after them.
 */
package net.midemex

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import net.midemex.ui.login.LoginActivity
import net.midemex.ui.main.MainActivity
import org.robolectric.shadows.ShadowActivity.IntentForResult
import com.squareup.picasso.PicassoProvider
import net.midemex.service.ConnectXmpp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper, its clock going with the real one, until the condition holds while the
 * app's network threads answer.
 */
fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
    // The deadline is wall-clock time. With the default 15000 ms, a condition still false after 15
    // s makes check throw IllegalStateException("timed out") on the next pass.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each pass idles the looper for 10 ms of its own clock and then sleeps 10 real ms. This
        // keeps the two clocks close, so delayed callbacks run while network threads get time to
        // answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** Whether the activity has started a screen of that class (the started ones are taken). */
fun opened(activity: Activity, screen: Class<out Activity>): Boolean =
    generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == screen.name }

/** The texts that a screen shows, in layout order. */
fun shownTexts(view: View): List<String> = when {
    // A hidden group hides all of its children, so the walk stops here and none of their texts
    // count.
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * What a phone does at the start and Robolectric, the host here, leaves to the test: install the
 * manifest's content provider (Picasso's) and bind ConnectXmpp to its own binder.
 */
fun host(app: Application) {
    Robolectric.setupContentProvider(PicassoProvider::class.java, "net.midemex.com.squareup.picasso")
    val service = Robolectric.buildService(ConnectXmpp::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, ConnectXmpp::class.java), service.onBind(Intent()))
}

/** Logs in through the login screen, as a user does. */
fun logIn(app: MvpApp, email: String = "passageiro@exemplo.com", password: String = "123456") {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.edtLoginEmail).setText(email)
    login.findViewById<EditText>(R.id.edtLoginPassword).setText(password)
    login.findViewById<View>(R.id.btnLogin).performClick()
    // the login ends when its screen closes (a session before it may have left loggedInMode set)
    waitUntil { login.isFinishing }
    // This empties the queue of started services, so a later check for a ConnectXmpp start sees
    // only starts made after this login.
    while (shadowOf(app).nextStartedService != null) Unit
}

/** The screen that the activity has started for a result. */
fun startedFor(main: Activity, screen: Class<out Activity>): IntentForResult {
    var started: IntentForResult? = null
    waitUntil {
        started = shadowOf(main).nextStartedActivityForResult
        started?.intent?.component?.className == screen.name
    }
    return started!!
}

/** Picks a drawer item of the map screen and gives the screen that it opens for a result. */
fun drawer(main: MainActivity, item: Int, screen: Class<out Activity>): IntentForResult {
    main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(item))
    return startedFor(main, screen)
}

/** The stand-in's settings (GetAPPParamIni): it serves the app from outside Robolectric's sandbox. */
@Suppress("UNCHECKED_CAST")
fun standInConfig() = ClassLoader.getSystemClassLoader().loadClass("net.midemex.stubs.ws.WsStandIn")
    .getField("CONFIG").get(null) as MutableMap<String, String>
