package app.direct

import host.DeviceHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The Expo host's part: reads the calls file named by -Dcalls, one line each. "FUNCTION [JSON
 * arguments]" calls that module function and prints its result or its exception; "host consent
 * granted|denied", "host install PACKAGE LABEL", "host listen PORT" (a node on this machine) and
 * "host wait MILLIS" are the host's own actions; "#" starts a comment.
 */
@RunWith(RobolectricTestRunner::class)
class VpnRuntimeExample {
    @Test
    fun run() {
        DeviceHost.setUp(consent = false)
        val module = VpnRuntimeModule().apply { appContext.reactContext = DeviceHost.app }
        val servers = mutableListOf<AutoCloseable>()
        for (line in File(System.getProperty("calls") ?: "examples/calls.txt").readLines().map(String::trim)) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val name = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            if (name == "host") {
                val words = rest.split(Regex("\\s+"), limit = 3)
                when (words[0]) {
                    "consent" -> DeviceHost.consent(words[1] == "granted")
                    "install" -> DeviceHost.install(words[1], words.getOrElse(2) { words[1] })
                    "listen" -> servers += DeviceHost.listen(words[1].toInt())
                    "wait" -> DeviceHost.waitFor(words[1].toLong())
                    else -> throw IllegalArgumentException("unknown host action: $line")
                }
                println("host $rest")
            } else {
                @Suppress("UNCHECKED_CAST")
                val args = if (rest.isEmpty()) emptyList() else fromJson(JSONArray(rest)) as List<Any?>
                try {
                    println("$name -> ${JSONObject.wrap(DeviceHost.call { module.call(name, args) })}")
                } catch (error: Exception) {
                    println("$name !! ${error.javaClass.simpleName}: ${error.message}")
                }
            }
            DeviceHost.pump()
        }
        DeviceHost.tearDown()
        servers.forEach(AutoCloseable::close)
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        else -> value
    }
}
