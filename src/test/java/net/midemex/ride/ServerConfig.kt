/*
 * Changes server settings for one test and puts them back afterwards. set records each key's
 * earlier value, or null when the key was absent, before overwriting it. It then makes the config
 * service reload and waits until the last pair is visible. restore writes back or removes each
 * recorded key and clears the record.
 */
package net.midemex.ride

import net.midemex.MvpApp
import net.midemex.standInConfig
import net.midemex.waitUntil

/**
 * The app's settings as the server's operator sets them: the stand-in that the test JVM runs keeps
 * them in WsStandIn.CONFIG (outside Robolectric's sandbox, hence the system class loader).
 */
object ServerConfig {
    private val saved = HashMap<String, String?>()

    private val config: MutableMap<String, String>
        get() = standInConfig()

    fun set(app: MvpApp, vararg values: Pair<String, String>) {
        for ((k, v) in values) {
            saved[k] = config[k]
            config[k] = v
        }
        // Needs at least one pair, since last() throws on an empty vararg.
        reload(app, values.last())
    }

    fun restore(app: MvpApp) {
        for ((k, v) in saved) if (v == null) config.remove(k) else config[k] = v
        val last = saved.entries.lastOrNull()
        saved.clear()
        if (last?.value != null) reload(app, last.key to last.value!!)
    }

    private fun reload(app: MvpApp, check: Pair<String, String>) {
        app.configService.load()
        waitUntil { app.configService.getConfigWithName(check.first) == check.second }
    }
}
