/*
 * Before the first test runs, this sets the VM name and then takes the port that
 * WsStandIn.start(0) returns. It builds one loopback base URL from that port and puts it into all
 * four URL system properties, so every service the app calls reaches that same local server.
 */
package net.midemex

import net.midemex.stubs.ws.WsStandIn
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Starts the web services' stand-in once for the test JVM, before any app class reads its
 * settings, and points every setting at it.
 */
class StandInsListener : RunListener() {

    override fun testRunStarted(description: Description?) {
        // On the phone Retrofit answers on the main thread, as it does on Android's VM.
        System.setProperty("java.vm.name", "Dalvik")
        val url = "http://127.0.0.1:${WsStandIn.start(0)}/"
        for (setting in listOf("ws.base.url", "ws.repo.url", "card.token.url", "near.search.url")) {
            System.setProperty(setting, url)
        }
    }
}
