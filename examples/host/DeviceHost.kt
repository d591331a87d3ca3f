package host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.cyrizo.sdk.SecHttpVpnService
import device.keystore.AndroidKeyStoreProvider
import host.shadows.HostShadows
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * The device and app host for the examples and tests, under Robolectric: a validated Wi-Fi network,
 * the keystore stand-in, VPN consent, installed apps, and the delivery of the service starts the SDK
 * asks for to one SecHttpVpnService, which Robolectric does not run by itself.
 */
object DeviceHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private var service: ServiceController<SecHttpVpnService>? = null
    private var startId = 0

    fun setUp(consent: Boolean) {
        AndroidKeyStoreProvider.install()
        HostShadows.ShadowVpnBuilder.reset()
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        consent(consent)
    }

    /** Denied consent leaves VpnService.prepare returning the system's consent dialog intent. */
    fun consent(granted: Boolean) = ShadowVpnService.setPrepareResult(
        if (granted) null else Intent().setComponent(ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")),
    )

    /** An app with a launcher activity. */
    fun install(packageName: String, label: String) {
        val packageManager = shadowOf(app.packageManager)
        val info = ApplicationInfo().also {
            it.packageName = packageName
            it.nonLocalizedLabel = label
        }
        packageManager.installPackage(PackageInfo().also { it.packageName = packageName; it.applicationInfo = info })
        val activity = ComponentName(packageName, "$packageName.MainActivity")
        packageManager.addActivityIfNotPresent(activity)
        packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** A node on this machine: a TCP listener on the loopback address that accepts and holds connections. */
    fun listen(port: Int = 0): ServerSocket {
        val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            val held = mutableListOf<Socket>()
            while (!server.isClosed) runCatching { held += server.accept() }
        }
        return server
    }

    /** Delivers the service starts the SDK asked for, then runs the main looper. */
    fun pump() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != SecHttpVpnService::class.java.name) continue
            val controller = service ?: Robolectric.buildService(SecHttpVpnService::class.java).create().also { service = it }
            controller.get().onStartCommand(intent, 0, ++startId)
        }
        service?.let {
            if (shadowOf(it.get()).isStoppedBySelf) {
                it.destroy()
                service = null
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets background work and the main looper run for up to millis, until done() holds. */
    fun waitFor(millis: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            pump()
            if (done()) return true
            Thread.sleep(20)
        }
        pump()
        return done()
    }

    /** Runs a call off the main thread, as the JS bridge does, while the main looper keeps running. */
    fun <T> call(timeoutMillis: Long = 30_000, block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.Default).async { block() }
        waitFor(timeoutMillis) { result.isCompleted }
        return runBlocking { result.await() }
    }

    fun tearDown() {
        service?.destroy()
        service = null
        while (shadowOf(app).nextStartedService != null) continue
    }
}
