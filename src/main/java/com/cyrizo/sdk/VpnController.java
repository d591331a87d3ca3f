/*
 * Static entry point an app uses to drive the VPN service: connect, switchNode, updateTrafficScope
 * and disconnect each send an action Intent to SecHttpVpnService, while token, DNS bypass,
 * local-only network and log calls go to the running service or straight to SecHttpNative. Status
 * comes from a VpnStatus the service pushes through setStatus, or else from native status JSON,
 * with the stop reason and a traffic-scope overlay layered on. While any listener is registered, a
 * one-second poller pushes changed statuses to listeners on the main thread. A switch or scope
 * update reserves one pending slot keyed by a random request id, released through
 * notifySwitchStatus or notifyError.
 */
package com.cyrizo.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.direct.LocalOnlyNetwork;
import com.cyrizo.sdk.internal.SecHttpNative;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VpnController {
    /**
     * Copy-on-write so the main-thread dispatch loop can iterate while other threads add or remove
     * listeners; being a set, registering the same listener twice keeps one entry.
     */
    private static final Set<AppResources.StatusListener> listeners = new CopyOnWriteArraySet<>();
    private static final Set<AppResources.StatusListener> pendingListeners =
            new CopyOnWriteArraySet<>();
    /**
     * Every status and error callback is posted through this handler, so callbacks always run on
     * the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created by ensurePolling and torn down by shutdownScheduler, both under lock; null while no
     * poller runs.
     */
    private static ScheduledExecutorService scheduler;
    private static final Object lock = new Object();
    private static volatile long clearedAt;
    /**
     * Status pushed by the service; while non-null it is returned instead of querying native
     * status, until connect, switchNode or clearStatus resets it to null.
     */
    private static volatile VpnStatus currentStatus;
    private static volatile PolicySnapshot policy;
    /**
     * Poller dedupe state: lastSnapshotKey is the last dispatched status, while lastDecisionKey
     * and lastDecisionTime record when a connected state was first seen.
     */
    private static String lastSnapshotKey;
    private static String lastDecisionKey;
    private static long lastDecisionTime;
    private static final Object switchLock = new Object();
    /**
     * At most one switch or scope restart may be outstanding at a time; read and written only
     * under switchLock.
     */
    private static PendingSwitch pendingSwitch;
    /**
     * Attached as the recovery action to every status getCurrentStatus returns; disconnect sets
     * USER_STOPPED and connect resets it to NONE.
     */
    private static volatile VpnStatus.RecoveryAction stopReason =
            VpnStatus.RecoveryAction.NONE;

    public static Intent vpnPermissionIntent(Context context) {
        // VpnService.prepare returns null once the user has granted VPN consent and otherwise the
        // consent Intent to launch; switchNode and startScopeAction refuse to proceed on a
        // non-null result.
        return VpnService.prepare(context);
    }

    public static void addListener(AppResources.StatusListener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
        // Starts the poller if it is not running, then posts the current status at once; the post
        // reaches every registered listener, not only the new one.
        ensurePolling();
        dispatchStatus(getCurrentStatus());
    }

    public static void setDebugLogging(boolean enabled) {
        Diagnostics.setDebugEnabled(enabled);
    }

    /**
     * A null scope clears the overlay. Lower-casing with Locale.US keeps the scope name
     * independent of the device locale.
     */
    static void setPolicy(TrafficScope trafficScope, int matchedAppCount) {
        if (trafficScope == null) {
            policy = null;
            return;
        }
        // Only the mode name, match count and policy version are kept; the source label is always
        // global_policy.
        policy = new PolicySnapshot(trafficScope.getMode().name().toLowerCase(Locale.US),
                "global_policy",
                matchedAppCount, trafficScope.getPolicyVersion());
    }

    public static void removeListener(AppResources.StatusListener listener) {
        if (listener != null) {
            listeners.remove(listener);
            // Removing the last listener stops the poller and clears its dedupe keys, so a later
            // addListener starts afresh with an immediate poll.
            if (listeners.isEmpty()) {
                shutdownScheduler();
            }
        }
    }

    private static void ensurePolling() {
        synchronized (lock) {
            // A live scheduler is reused; one that was shut down is replaced.
            if (scheduler != null && !scheduler.isShutdown()) {
                return;
            }
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // Fires at once and then every second on the scheduler's single thread.
            scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    if (listeners.isEmpty()) {
                        return;
                    }
                    VpnStatus status = VpnController.getCurrentStatus();
                    // snapshotKey catches any change in the full status, while decisionKey tracks
                    // only state, node and error code for the connected-state settling check in
                    // shouldNotify.
                    String snapshotKey = status.getStatusJson() + "|" + status.getLastErrorCode();
                    String decisionKey = status.getState() + "|" + status.getNodeId()
                            + "|" + status.getLastErrorCode();
                    // A status goes out only if shouldNotify lets it through and it differs from
                    // the last dispatched one; lastSnapshotKey advances only on dispatch, so a
                    // held-back status is offered again on the next tick.
                    if (!VpnController.shouldNotify(status, decisionKey) ||
                            snapshotKey.equals(lastSnapshotKey)) {
                        return;
                    }
                    lastSnapshotKey = snapshotKey;
                    dispatchStatus(status);
                }
            }, 0L, 1L, TimeUnit.SECONDS);
        }
    }

    static void setStatus(VpnStatus status) {
        // From now on getCurrentStatus returns this stored status with the stop reason applied but
        // without the policy overlay.
        currentStatus = VpnStatus.terminalFrom(status);
        dispatchStatus(currentStatus);
    }

    static void setErrorStatus(String message) {
        currentStatus = VpnStatus.serviceFailure(message);
        dispatchStatus(currentStatus);
    }

    /**
     * Holds back connected statuses until they settle: a non-connected state always passes and
     * resets the timer, a new connected decision key is recorded and held, and the same key passes
     * once 750 ms have elapsed. With one-second polls, a fresh CONNECTED on node A seen at t=0 is
     * held, then at t=1000 passes because 1000 >= 750 and is dispatched if its snapshot changed.
     */
    private static boolean shouldNotify(VpnStatus status,
                                        String decisionKey) {
        synchronized (lock) {
            if (status.getState() != VpnStatus.ConnectionState.CONNECTED) {
                lastDecisionKey = null;
                lastDecisionTime = 0L;
                return true;
            }
            long now = System.currentTimeMillis();
            if (!decisionKey.equals(lastDecisionKey)) {
                lastDecisionKey = decisionKey;
                lastDecisionTime = now;
                return false;
            }
            return now - lastDecisionTime >= 750L;
        }
    }

    private static void shutdownScheduler() {
        synchronized (lock) {
            if (scheduler != null) {
                // shutdownNow interrupts a running tick, and nulling the field lets ensurePolling
                // create a new scheduler.
                scheduler.shutdownNow();
                scheduler = null;
            }
            // Reset so the first status after polling restarts is never dropped as a duplicate of
            // an older one.
            lastSnapshotKey = null;
            lastDecisionKey = null;
            lastDecisionTime = 0L;
        }
    }

    public static void connect(Context context, VpnConfig config) {
        if (context == null) {
            throw new IllegalArgumentException("context is required");
        }
        if (config == null) {
            throw new IllegalArgumentException("config is required");
        }
        validateConfig(config);
        if (Diagnostics.isDebugEnabled()) {
            Diagnostics.logDebug("controller connect requested "
                    + Diagnostics.describeConfig(config.getConfigJson()));
        }
        // Clearing the cached status, stop reason and policy makes the next status read come from
        // native code without leftovers from the previous session.
        currentStatus = null;
        stopReason = VpnStatus.RecoveryAction.NONE;
        policy = null;
        // The config travels as JSON in an extra; the service tells operations apart by the action
        // string.
        Intent intent = new Intent(context, SecHttpVpnService.class)
                .setAction("com.cyrizo.sdk.action.CONNECT")
                .putExtra("com.cyrizo.sdk.extra.CONFIG_JSON", config.getConfigJson());
        // A failed start is reported to listeners as an error status rather than thrown.
        startServiceSafely(context.getApplicationContext(), intent, "connect");
    }

    public static void switchNode(Context context, VpnConfig config,
                                  AppResources.ErrorListener callback) {
        if (context == null) {
            throw new IllegalArgumentException("context is required");
        }
        if (config == null) {
            throw new IllegalArgumentException("config is required");
        }
        validateConfig(config);
        if (callback == null) {
            throw new IllegalArgumentException("callback is required");
        }
        if (Diagnostics.isDebugEnabled()) {
            Diagnostics.logDebug("controller manual switch requested "
                    + Diagnostics.describeConfig(config.getConfigJson()));
        }
        // Without VPN consent the switch is refused through the callback before the pending slot
        // is taken.
        if (vpnPermissionIntent(context) != null) {
            notifyError(callback, new AppResources.ControllerError("VPN_PERMISSION_REQUIRED",
                    "Android VPN permission is required before switching nodes"));
            return;
        }
        // The random id ties the service's later result to this request; results carrying any
        // other id are dropped by takePendingSwitch.
        String requestId = UUID.randomUUID().toString();
        synchronized (switchLock) {
            // The slot is shared with startScopeAction, so a switch and a scope update also
            // exclude each other.
            if (pendingSwitch != null) {
                notifyError(callback, new AppResources.ControllerError("SWITCH_IN_PROGRESS",
                        "another node switch is already in progress"));
                return;
            }
            pendingSwitch = new PendingSwitch(requestId, callback);
        }
        // Dropping the cached status makes readers see live native status while the switch runs.
        currentStatus = null;
        Intent intent = new Intent(context, SecHttpVpnService.class)
                .setAction("com.cyrizo.sdk.action.SWITCH_NODE")
                .putExtra("com.cyrizo.sdk.extra.CONFIG_JSON", config.getConfigJson())
                .putExtra("com.cyrizo.sdk.extra.SWITCH_REQUEST_ID", requestId);
        Context applicationContext = context.getApplicationContext();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                applicationContext.startForegroundService(intent);
            } else {
                applicationContext.startService(intent);
            }
        } catch (RuntimeException error) {
            // A failed start releases the slot through the request-id overload, so a later switch
            // can proceed, and the callback receives SWITCH_START_FAILED.
            notifyError(requestId, "SWITCH_START_FAILED", error.getMessage());
        }
    }

    public static void updateTrafficScope(Context context, VpnConfig config,
                                          AppResources.ErrorListener callback) {
        startScopeAction(context, config, callback,
                "com.cyrizo.sdk.action.UPDATE_TRAFFIC_SCOPE",
                "traffic scope update");
    }

    /**
     * Same flow as switchNode for restart-style actions: validate, check VPN consent, reserve the
     * shared pending slot, then start the service with the action and request id; unlike
     * switchNode it keeps the cached status.
     */
    private static void startScopeAction(Context context, VpnConfig config,
                                         AppResources.ErrorListener callback,
                                         String action, String label) {
        if (context == null) {
            throw new IllegalArgumentException("context is required");
        }
        if (config == null) {
            throw new IllegalArgumentException("config is required");
        }
        validateConfig(config);
        if (callback == null) {
            throw new IllegalArgumentException("callback is required");
        }
        if (Diagnostics.isDebugEnabled()) {
            Diagnostics.logDebug("controller " + label + " requested "
                    + Diagnostics.describeConfig(config.getConfigJson()));
        }
        if (vpnPermissionIntent(context) != null) {
            notifyError(callback, new AppResources.ControllerError("VPN_PERMISSION_REQUIRED",
                    "Android VPN permission is required before " + label));
            return;
        }
        String requestId = UUID.randomUUID().toString();
        synchronized (switchLock) {
            if (pendingSwitch != null) {
                notifyError(callback, new AppResources.ControllerError(
                        "VPN_OPERATION_IN_PROGRESS",
                        "another VPN restart is already in progress"));
                return;
            }
            pendingSwitch = new PendingSwitch(requestId, callback);
        }
        Intent intent = new Intent(context, SecHttpVpnService.class)
                .setAction(action)
                .putExtra("com.cyrizo.sdk.extra.CONFIG_JSON", config.getConfigJson())
                .putExtra("com.cyrizo.sdk.extra.SWITCH_REQUEST_ID", requestId);
        Context app = context.getApplicationContext();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.startForegroundService(intent);
            } else {
                app.startService(intent);
            }
        } catch (RuntimeException error) {
            // Releases the slot and reports the failure to the callback as
            // VPN_SCOPE_RESTART_FAILED.
            notifyError(requestId, "VPN_SCOPE_RESTART_FAILED", error.getMessage());
        }
    }

    /**
     * Starts the service as a foreground service on Android 8.0 and later, where plain background
     * starts can be refused, and with startService before; returns false after turning a
     * RuntimeException into an error status.
     */
    private static boolean startServiceSafely(Context context, Intent intent,
                                              String operation) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (RuntimeException error) {
            String detail = error.getMessage();
            // A blank message falls back to the exception class name, e.g.
            // "ANDROID_SERVICE_FAILED: unable to start VPN service for connect:
            // SecurityException".
            if (detail == null || detail.trim().isEmpty()) {
                detail = error.getClass().getSimpleName();
            }
            setErrorStatus("ANDROID_SERVICE_FAILED: unable to start VPN service for "
                    + operation + ": " + detail);
            return false;
        }
    }

    /**
     * Claims the pending request atomically: it is returned and the slot cleared only when the id
     * matches; otherwise null is returned and the slot is left alone, so a stale or repeated
     * result cannot complete a newer request.
     */
    private static PendingSwitch takePendingSwitch(String requestId) {
        synchronized (switchLock) {
            PendingSwitch pending = pendingSwitch;
            if (pending == null
                    || !NullSafeStrings.equalsNullSafe(pending.requestId, requestId)) {
                return null;
            }
            pendingSwitch = null;
            return pending;
        }
    }

    /**
     * Delivers the service's outcome to the waiting callback's onComplete on the main thread, at
     * most once per request.
     */
    static void notifySwitchStatus(String requestId, VpnStatus status) {
        final PendingSwitch pending = takePendingSwitch(requestId);
        if (pending == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                pending.callback.onComplete(status);
            }
        });
    }

    static void notifyError(String requestId, String code, String message) {
        PendingSwitch pending = takePendingSwitch(requestId);
        if (pending == null) {
            return;
        }
        notifyError(pending.callback, new AppResources.ControllerError(code, message));
    }

    public static void disconnect(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is required");
        }
        // Set before the service is told to stop, so statuses read afterwards carry USER_STOPPED
        // until connect or setStopReason changes it.
        stopReason = VpnStatus.RecoveryAction.USER_STOPPED;
        policy = null;
        Diagnostics.logDebug("controller disconnect requested by App");
        Intent intent = new Intent(context, SecHttpVpnService.class)
                .setAction("com.cyrizo.sdk.action.DISCONNECT");
        // Sent with startService on every API level.
        context.getApplicationContext().startService(intent);
    }

    private static void dispatchStatus(final VpnStatus status) {
        // Each post iterates the listeners present when it runs on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AppResources.StatusListener listener : listeners) {
                    listener.onStatusChanged(status);
                }
            }
        });
    }

    static void clearStatus() {
        currentStatus = null;
    }

    static void setStopReason(VpnStatus.RecoveryAction reason) {
        // Null is stored as NONE.
        stopReason = reason == null
                ? VpnStatus.RecoveryAction.NONE : reason;
    }

    static void clearPolicy() {
        policy = null;
    }

    public static void clearLogs() {
        SecHttpNative.clearLogs();
        synchronized (lock) {
            clearedAt = 0L;
        }
    }

    public static boolean updateAccessToken(String accessToken) {
        if (accessToken == null || accessToken.trim().isEmpty()) {
            throw new IllegalArgumentException("accessToken is required");
        }
        // A running service applies the token and its answer is returned; otherwise native code
        // takes it directly, where 0 means success.
        if (SecHttpVpnService.hasInstance()) {
            return SecHttpVpnService.updateAccessTokenIfRunning(accessToken);
        }
        return SecHttpNative.updateAccessToken(accessToken) == 0;
    }

    public static boolean updateAccessTokenForEndpoint(String accessToken,
                                                       String endpoint) {
        if (accessToken == null || accessToken.trim().isEmpty()) {
            throw new IllegalArgumentException("accessToken is required");
        }
        SecHttpVpnService service = SecHttpVpnService.getInstance();
        if (service != null) {
            // endpoint reaches only the running service; without a service only the token is
            // handed to native code.
            return service.applyAccessToken(accessToken, endpoint);
        }
        return SecHttpNative.updateAccessToken(accessToken) == 0;
    }

    public static boolean updateDnsBypassHosts(List<DnsBypassHost> hosts) {
        // Accepts 1 to 16 non-null hosts; each is encoded as {host, expires_at} and the whole
        // array handed to native code, where 0 means accepted.
        if (hosts == null || hosts.isEmpty() || hosts.size() > 16) {
            throw new IllegalArgumentException("hosts must contain 1 to 16 entries");
        }
        JSONArray array = new JSONArray();
        for (DnsBypassHost host : hosts) {
            if (host == null) {
                throw new IllegalArgumentException("host is required");
            }
            array.put(host.toJson());
        }
        return SecHttpNative.updateDNSBypassHosts(array.toString()) == 0;
    }

    public static boolean clearDnsBypassHosts() {
        // An empty JSON array asks native code to drop every bypass host.
        return SecHttpNative.updateDNSBypassHosts(new JSONArray().toString()) == 0;
    }

    /**
     * Hands the networks to native code as [{"ssid", "enabled"}]; returns whether it took them.
     */
    public static boolean updateLocalOnlyNetworks(List<LocalOnlyNetwork> networks) {
        if (networks == null) {
            throw new IllegalArgumentException("networks are required");
        }
        JSONArray array = new JSONArray();
        try {
            for (LocalOnlyNetwork network : networks) {
                array.put(new JSONObject()
                        .put("ssid", network.getSsid())
                        .put("enabled", network.getEnabled()));
            }
        } catch (JSONException error) {
            throw new IllegalStateException("failed to encode local-only networks", error);
        }
        return SecHttpNative.updateLocalOnlyNetworks(array.toString()) == 0;
    }

    /**
     * Immutable host and expiry pair sent by updateDnsBypassHosts; construction rejects a blank
     * host or a null expiry.
     */
    public static final class DnsBypassHost {
        public final String host;
        public final Date expiresAt;

        public DnsBypassHost(String host, Date expiresAt) {
            if (host == null || host.trim().isEmpty() || expiresAt == null) {
                throw new IllegalArgumentException("host and expiresAt are required");
            }
            this.host = host;
            this.expiresAt = expiresAt;
        }

        JSONObject toJson() {
            // A new formatter per call, since SimpleDateFormat is not thread-safe; output is UTC
            // with milliseconds, e.g. the epoch start becomes 1970-01-01T00:00:00.000Z.
            DateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return new JSONObject()
                        .put("host", host)
                        .put("expires_at", format.format(expiresAt));
            } catch (JSONException error) {
                throw new IllegalStateException("failed to encode DNS bypass host", error);
            }
        }
    }

    public static List<LogEntry> getLogs(int limit) {
        // The count is clamped before it reaches native code, and the returned text is parsed by
        // LogEntry.
        int max = clampLogLimit(limit);
        return LogEntry.parse(SecHttpNative.logs(max));
    }

    public static VpnStatus getCurrentStatus() {
        // Read once into a local so a concurrent reset cannot change it between the check and the
        // use.
        VpnStatus cached = currentStatus;
        if (cached != null) {
            // A cached status gets the stop reason but never the policy overlay.
            return cached.withRecovery(stopReason);
        }
        VpnStatus status = VpnStatus.fromJson(SecHttpNative.status())
                .withRecovery(stopReason);
        PolicySnapshot effectivePolicy = policy;
        // Without a policy the native status is returned with only the recovery action added.
        if (effectivePolicy == null) {
            return status;
        }
        return status.withTrafficScope(effectivePolicy.trafficScope,
                effectivePolicy.source, effectivePolicy.matchedAppCount,
                effectivePolicy.policyVersion,
                "source_application");
    }

    public static boolean isConnected() {
        return getCurrentStatus().getState() == VpnStatus.ConnectionState.CONNECTED;
    }

    public static ListenerHandle register(AppResources.StatusListener listener) {
        // A null listener is ignored by addListener, and closing its handle does nothing.
        addListener(listener);
        return new ListenerHandle(listener);
    }

    public static HttpURLConnection openUnderlyingConnection(Context context, URL url)
            throws IOException {
        if (context == null || url == null) {
            throw new IllegalArgumentException("context and url are required");
        }
        ConnectivityManager manager = (ConnectivityManager) context
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            throw new IOException("connectivity manager unavailable");
        }
        IOException lastError = null;
        // Networks are tried in listUsableNetworks order and the first connection is returned;
        // Network.openConnection binds it to that network, so it does not travel through the VPN.
        for (Network network : listUsableNetworks(manager)) {
            try {
                return (HttpURLConnection) network.openConnection(url);
            } catch (IOException error) {
                lastError = error;
            }
        }
        // The last failure is rethrown; with no usable network at all a generic IOException is
        // thrown.
        if (lastError != null) {
            throw lastError;
        }
        throw new IOException("no usable underlying physical Internet network is available");
    }

    public static Socket openUnderlyingSocket(Context context, String host,
                                             int port, int timeoutMillis)
            throws IOException {
        if (context == null || host == null || host.trim().isEmpty()) {
            throw new IllegalArgumentException("context and host are required");
        }
        // Port must be 1 to 65535 and the timeout positive, since Socket.connect treats a zero
        // timeout as waiting forever.
        if (port <= 0 || port > 65535 || timeoutMillis <= 0) {
            throw new IllegalArgumentException("invalid port or timeoutMs");
        }
        ConnectivityManager manager = (ConnectivityManager) context
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            throw new IOException("connectivity manager unavailable");
        }
        IOException lastError = null;
        for (Network network : listUsableNetworks(manager)) {
            // The host is resolved through this network; a failed lookup moves on to the next
            // network. Each address is tried in turn, and every socket that fails to connect is
            // closed.
            InetAddress[] addresses;
            try {
                addresses = network.getAllByName(host);
            } catch (IOException error) {
                lastError = error;
                continue;
            }
            for (InetAddress address : addresses) {
                // Sockets from the network's factory are bound to that network, keeping the
                // connection off the VPN.
                Socket socket = network.getSocketFactory().createSocket();
                try {
                    socket.connect(new InetSocketAddress(address, port), timeoutMillis);
                    return socket;
                } catch (IOException error) {
                    lastError = error;
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        if (lastError != null) {
            throw lastError;
        }
        throw new IOException("no usable underlying physical Internet network is available");
    }

    /**
     * Orders candidates as the validated active network, other validated networks, then the
     * unvalidated active network and other unvalidated ones. VPN networks and ones without
     * Internet capability are left out, and the contains checks keep each network once. A null
     * active network counts as unusable.
     */
    static List<Network> listUsableNetworks(ConnectivityManager manager) {
        List<Network> networks = new ArrayList<>();
        Network active = manager.getActiveNetwork();
        if (hasInternetNetwork(manager, active)) {
            networks.add(active);
        }
        Network[] available = manager.getAllNetworks();
        for (Network network : available) {
            // equals returns false when active is null, so every network is then considered.
            if (!network.equals(active) && hasInternetNetwork(manager, network)) {
                networks.add(network);
            }
        }
        // Then fall back to non-VPN Internet networks that are not validated, active one first.
        if (hasNetwork(manager, active) && !networks.contains(active)) {
            networks.add(active);
        }
        available = manager.getAllNetworks();
        for (Network network : available) {
            if (!network.equals(active) && hasNetwork(manager, network)
                    && !networks.contains(network)) {
                networks.add(network);
            }
        }
        return networks;
    }

    /**
     * True for any non-VPN network with Internet capability, validated or not.
     */
    private static boolean hasNetwork(ConnectivityManager manager, Network network) {
        return getUsableCapabilities(manager, network) != null;
    }

    private static boolean hasInternetNetwork(ConnectivityManager manager, Network network) {
        NetworkCapabilities capabilities = getUsableCapabilities(manager, network);
        // Also requires the system to have validated Internet access on the network.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private static NetworkCapabilities getUsableCapabilities(ConnectivityManager manager, Network network) {
        if (network == null) {
            return null;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        // Rejects networks whose capabilities are unavailable, that lack INTERNET, or that carry
        // the VPN transport.
        if (capabilities == null
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return null;
        }
        return capabilities;
    }

    /**
     * Zero or negative asks for the default of 200, and larger values are capped: 50 stays 50,
     * 1000 becomes 500.
     */
    private static int clampLogLimit(int limit) {
        if (limit <= 0) {
            return 200;
        }
        return Math.min(limit, 500);
    }

    /**
     * Posts the error to the main thread; used both for immediate refusals and for failures after
     * the pending slot was claimed.
     */
    private static void notifyError(final AppResources.ErrorListener callback,
                                    final AppResources.ControllerError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }

    private static void validateConfig(VpnConfig config) {
    }

    /**
     * Returned by register; closing removes the listener, and repeated closes do nothing because
     * the field is nulled under the handle's monitor.
     */
    public static final class ListenerHandle implements AutoCloseable {
        private AppResources.StatusListener listener;

        private ListenerHandle(AppResources.StatusListener listener) {
            this.listener = listener;
        }

        @Override
        public synchronized void close() {
            AppResources.StatusListener target = listener;
            if (target == null) {
                return;
            }
            VpnController.removeListener(target);
            listener = null;
        }
    }

    /**
     * The one outstanding request; its callback receives either onComplete through
     * notifySwitchStatus or onError.
     */
    private static final class PendingSwitch {
        final String requestId;
        final AppResources.ErrorListener callback;

        PendingSwitch(String requestId, AppResources.ErrorListener callback) {
            this.requestId = requestId;
            this.callback = callback;
        }
    }

    /**
     * Overlay written by setPolicy and merged into native-derived statuses by getCurrentStatus.
     */
    private static final class PolicySnapshot {
        final String trafficScope;
        final String source;
        final int matchedAppCount;
        final long policyVersion;

        PolicySnapshot(String trafficScope, String source, int matchedAppCount,
                       long policyVersion) {
            this.trafficScope = trafficScope;
            this.source = source;
            // A negative count and version are clamped to 0.
            this.matchedAppCount = Math.max(0, matchedAppCount);
            this.policyVersion = Math.max(0L, policyVersion);
        }
    }
}
