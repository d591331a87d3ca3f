/*
 * Waits for the user to grant VPN permission under a file-wide mutex. It checks VpnService.prepare
 * first, then starts the request through the caller's launch callback with a 15-second limit,
 * polls the system state eight times at 250 ms intervals, and finishes with one last check.
 */
package app.direct

import android.content.Context
import android.content.Intent
import android.net.VpnService
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

// Serializes concurrent VPN permission requests.
private val permissionMutex = Mutex()

internal suspend fun awaitVpnPermission(
  context: Context,
  intent: Intent,
  launch: suspend (Intent) -> Unit,
  log: (String) -> Unit,
): String {
  permissionMutex.withLock {
    if (VpnService.prepare(context) == null) {
      log("preparePermission: VPN permission already granted")
      return "granted"
    }

    log("preparePermission: launching VPN permission request")
    // On timeout withTimeoutOrNull returns null, so launchCompleted is false, but polling still
    // runs. The worst case is about 15 s plus 2 s of polling.
    val launchCompleted = withTimeoutOrNull(15_000) {
      launch(intent)
      true
    } == true
    if (!launchCompleted) {
      log("preparePermission: ActivityResult timed out; polling VPN permission state")
    }

    // The activity result may arrive before the system state updates, so poll a few times.
    repeat(8) { attempt ->
      if (VpnService.prepare(context) == null) {
        log("preparePermission: permission granted after ${attempt + 1} state checks")
        return "granted"
      }
      delay(250)
    }

    val finalStatus = if (VpnService.prepare(context) == null) "granted" else "denied"
    log("preparePermission: final permission status is $finalStatus")
    return finalStatus
  }
}
