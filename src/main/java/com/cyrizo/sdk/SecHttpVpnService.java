/*
 * Runs the tunnel as an Android VpnService: onStartCommand turns connect, node switch, scope
 * update and disconnect intents into tasks on the worker. There, start parses the config, resolves
 * the apps in scope, fetches a WireGuard credential when the config has one, builds the interface
 * and starts the native core on its file descriptor. After that, checkStatus polls the core, and
 * onCoreStatus acts on FailoverEngine's answer by refreshing nodes, probing and switching, or by
 * renewing the token. Network callbacks and credential renewal also post to the worker, while
 * applyAccessToken runs on its caller's thread. The static instance, set in onCreate and cleared
 * in onDestroy, lets static callers reach the running service.
 */
package com.cyrizo.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.cyrizo.sdk.internal.SecHttpNative;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the tunnel for VpnController's intents. Every request, status check and failover step runs
 * on one worker thread, in the order they arrive; the status of the native core is checked once a
 * second and fed to the FailoverEngine.
 */
public class SecHttpVpnService extends VpnService {
    /**
     * Extra keys read by onStartCommand: the config extra carries the whole config JSON, and the
     * request id ties a switch or scope update to its answer.
     */
    private static final String EXTRA_CONFIG_JSON = "com.cyrizo.sdk.extra.CONFIG_JSON";
    private static final String EXTRA_REQUEST_ID = "com.cyrizo.sdk.extra.SWITCH_REQUEST_ID";
    private static final String CHANNEL_ID = "com.cyrizo.sdk.vpn";
    // Tunnel-side addresses for a session without a WireGuard credential.
    private static final String TUNNEL_ADDRESS = "10.111.0.2";
    private static final String TUNNEL_DNS = "10.111.0.1";

    /**
     * Volatile so that static callers on other threads see either the current service or null.
     */
    private static volatile SecHttpVpnService instance;

    /**
     * shutdownNow in onDestroy drops queued tasks and interrupts the running one, so nothing
     * queued after teardown runs.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Non-null while the poll is scheduled; start schedules it once per session, and disconnect
     * cancels and clears it.
     */
    private ScheduledFuture<?> statusCheck;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * The last non-null network seen, compared with each new one to decide whether the network
     * generation changed.
     */
    private Network lastNetwork;
    private ParcelFileDescriptor tunnel;
    /**
     * Package names that establish adds as allowed apps; with none added, the VPN applies to every
     * app.
     */
    private List<String> allowedApps = Collections.emptyList();
    /**
     * Volatile because applyAccessToken replaces it from its caller's thread while the worker
     * rewrites it too.
     */
    private volatile String activeConfigJson;
    /**
     * Null when the config has no "wireguard" key; when set, it supplies the interface address,
     * DNS and MTU, and coreConfig adds wireguard_configs from it.
     */
    private WireGuardCredential credential;
    private FailoverEngine failover;
    /**
     * Reset to null on each start, so the first node-list fetch of a session sends no ETag.
     */
    private String nodeListETag;
    /**
     * Set once an unhandled ERROR has gone to VpnController, and cleared by start.
     */
    private boolean terminalReported;

    static boolean hasInstance() {
        return instance != null;
    }

    static SecHttpVpnService getInstance() {
        return instance;
    }

    /**
     * False when no service is running or the core refused the token.
     */
    static boolean updateAccessTokenIfRunning(String accessToken) {
        SecHttpVpnService service = instance;
        return service != null && service.applyAccessToken(accessToken, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // onAvailable passes the network that appeared; onLost passes the first usable physical
        // network left, or null. Both hand their work to the worker rather than running on the
        // callback thread.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                worker.execute(() -> onNetworkChanged(network));
            }

            @Override
            public void onLost(Network network) {
                worker.execute(() -> onNetworkChanged(physicalNetwork()));
            }
        };
        // NOT_VPN keeps VPN networks, this tunnel included, out of the callbacks, so only
        // underlying networks are tracked.
        getSystemService(ConnectivityManager.class).registerNetworkCallback(
                new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .build(),
                networkCallback);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so static callers stop reaching this service before its worker shuts
        // down.
        instance = null;
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        worker.execute(this::disconnect);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // String.valueOf turns a null action into the text "null", which reaches the default case;
        // a null intent gives "" and is ignored too.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        String configJson = intent == null ? null : intent.getStringExtra(EXTRA_CONFIG_JSON);
        String requestId = intent == null ? null : intent.getStringExtra(EXTRA_REQUEST_ID);
        switch (action) {
            case "com.cyrizo.sdk.action.CONNECT":
                // The service enters the foreground on the calling thread before its session work
                // is queued on the worker.
                startInForeground();
                worker.execute(() -> start(configJson, null, null));
                break;
            case "com.cyrizo.sdk.action.SWITCH_NODE":
                startInForeground();
                worker.execute(() -> start(configJson, requestId, "SWITCH_NODE_FAILED"));
                break;
            case "com.cyrizo.sdk.action.UPDATE_TRAFFIC_SCOPE":
                startInForeground();
                worker.execute(() -> start(configJson, requestId, "VPN_SCOPE_RESTART_FAILED"));
                break;
            case "com.cyrizo.sdk.action.DISCONNECT":
                // Disconnect does not enter the foreground, and it waits behind any start already
                // queued, so connect followed by disconnect ends stopped.
                worker.execute(this::disconnect);
                break;
            default:
                break;
        }
        // If the system kills the service, it is not recreated until a new start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * The new config goes into the active config and the core, and a WireGuard session renews its
     * credential in the background. Returns whether the core took the token.
     */
    synchronized boolean applyAccessToken(String accessToken, String refreshToken) {
        // Read once; with no session (null), only the core gets the token and no renewal is
        // queued.
        String active = activeConfigJson;
        if (active != null) {
            activeConfigJson = VpnConfig.withAccessToken(active, accessToken, refreshToken);
        }
        // The core accepts the token only when it returns 0; the config above is rewritten
        // whatever it returns.
        boolean updated = SecHttpNative.updateAccessToken(accessToken) == 0;
        if (active != null && credential != null) {
            // Renewal runs after the tasks already queued and reads the config just rewritten with
            // the new token.
            worker.execute(this::renewCredential);
        }
        return updated;
    }

    /**
     * Connects (no request id) or restarts for a switch or scope update, answering the request id
     * once. A connect failure ends what runs and becomes the controller's error status; a failed
     * switch or scope update keeps the running session.
     */
    private void start(String configJson, String requestId, String failureCode) {
        try {
            VpnConfig config = VpnConfig.parse(configJson);
            TrafficScope scope = config.getTrafficScope();
            List<String> apps = AppScopeResolver.resolveTargets(scope, getPackageName(),
                    packageName -> isInstalled(packageName));
            // bootstrap is a parsed copy of this config; whether it has a "wireguard" key is all
            // that decides whether a credential is fetched.
            activeConfigJson = config.getConfigJson();
            JSONObject bootstrap = new JSONObject(activeConfigJson);
            Network network = physicalNetwork();
            credential = bootstrap.has("wireguard")
                    ? WireGuardCredential.fetch(this, bootstrap, network, false) : null;
            failover = new FailoverEngine(config.getFailoverConfig());
            // The new engine learns whether a physical network exists now, with the generation
            // marked as changed.
            failover.onNetworkChanged(network != null, true);
            nodeListETag = null;
            // Parsing, app resolution and the credential fetch all happen before this point, so if
            // any of them throws, the old core and tunnel keep running.
            SecHttpNative.stop();
            closeTunnel();
            // Set just before establish, which reads it; the old core stops before the old
            // interface closes.
            allowedApps = apps;
            tunnel = establish();
            VpnController.setPolicy(scope, apps.size());
            // Cleared for the new session so that its first unhandled ERROR is reported again.
            terminalReported = false;
            SecHttpNative.start(tunnel.getFd(), coreConfig());
            // Later switches and scope updates reuse the running poll. With a fixed delay, each
            // check starts one second after the previous one ends, so checks never overlap.
            if (statusCheck == null) {
                statusCheck = worker.scheduleWithFixedDelay(this::checkStatus, 1, 1, TimeUnit.SECONDS);
            }
            if (requestId != null) {
                // The answer counts as success only if the core is CONNECTED when read back right
                // away; any other state answers with the core's last error code and message.
                VpnStatus status = VpnStatus.fromJson(SecHttpNative.status());
                if (status.getState() == VpnStatus.ConnectionState.CONNECTED) {
                    VpnController.notifySwitchStatus(requestId, VpnController.getCurrentStatus());
                } else {
                    VpnController.notifyError(requestId, status.getLastErrorCode(), status.getLastError());
                }
            }
        } catch (Exception error) {
            // An exception without a message is reported by its class name, e.g.
            // "NullPointerException".
            String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
            if (requestId == null) {
                // A failed connect tears everything down first, so the error status set next is
                // not cleared by disconnect's clearStatus.
                disconnect();
                VpnController.setErrorStatus(message);
            } else {
                VpnController.notifyError(requestId, failureCode, message);
            }
        }
    }

    private void disconnect() {
        // disconnect runs on the worker, so no check is mid-run here; cancel(false) only removes
        // the scheduled repeats.
        if (statusCheck != null) {
            statusCheck.cancel(false);
            statusCheck = null;
        }
        SecHttpNative.stop();
        closeTunnel();
        activeConfigJson = null;
        credential = null;
        failover = null;
        VpnController.clearPolicy();
        VpnController.clearStatus();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void checkStatus() {
        onCoreStatus(VpnStatus.fromJson(SecHttpNative.status()));
    }

    /**
     * Feeds a core status to the FailoverEngine and carries out its decision. An ERROR that it
     * does not act on is cached once as the terminal status.
     */
    void onCoreStatus(VpnStatus status) {
        // Null before the first start and after disconnect, so a status arriving then is ignored.
        if (failover == null) {
            return;
        }
        switch (failover.onStatus(status, System.currentTimeMillis())) {
            case BEGIN_FAILOVER:
                beginFailover(status.getNodeId());
                break;
            case REFRESH_AUTHORIZATION:
                refreshAuthorization();
                break;
            default:
                // terminalReported stays true until the next start, so the one-second poll does
                // not set the same error every second.
                if (status.getState() == VpnStatus.ConnectionState.ERROR && !terminalReported) {
                    terminalReported = true;
                    VpnController.setStatus(status);
                }
        }
    }

    private void beginFailover(String failedNodeId) {
        String selectedNodeId = null;
        boolean success = false;
        try {
            // The stop reason follows the phases: refreshing nodes, probing, switching, then NONE
            // in the finally block.
            VpnController.setStopReason(VpnStatus.RecoveryAction.REFRESHING_NODES);
            List<VpnConfig.FailoverNode> nodes = fetchNodes();
            List<VpnConfig.FailoverNode> available =
                    failover.availableNodes(failedNodeId, nodes, System.currentTimeMillis());
            VpnController.setStopReason(VpnStatus.RecoveryAction.PROBING);
            FailoverEngine.Candidate selected = FailoverEngine.selectNode(probe(available));
            // With no candidate, e.g. because probing returned nothing, the node and config stay
            // as they were, and the finally block records a failure with a null node id.
            if (selected == null) {
                Diagnostics.logDebug("failover found no usable node");
                return;
            }
            selectedNodeId = selected.node.getId();
            VpnController.setStopReason(VpnStatus.RecoveryAction.SWITCHING_NODE);
            // The core restarts on the same interface file descriptor; only its config changes to
            // point at the chosen node.
            activeConfigJson = FailoverEngine.withNode(activeConfigJson, selected.node);
            SecHttpNative.stop();
            SecHttpNative.start(tunnel.getFd(), coreConfig());
            success = VpnStatus.fromJson(SecHttpNative.status()).getState()
                    == VpnStatus.ConnectionState.CONNECTED;
        } catch (Exception error) {
            Diagnostics.logDebug("failover failed: " + error.getClass().getSimpleName());
        } finally {
            // This also runs after an exception or an empty selection, with a null node id when no
            // node was chosen.
            failover.recordResult(selectedNodeId, success, System.currentTimeMillis());
            VpnController.setStopReason(VpnStatus.RecoveryAction.NONE);
        }
    }

    /**
     * The fetched list, whose config becomes the active one; the active config's nodes when the
     * list is unchanged (304) or cannot be had.
     */
    private List<VpnConfig.FailoverNode> fetchNodes() {
        try {
            NodeListFetcher.NodeList list = NodeListFetcher.fetchNodeList(
                    physicalNetwork(), activeConfigJson, nodeListETag, false);
            if (list != null) {
                // The ETag and config are replaced together, so the next fetch sends this list's
                // ETag along with the config it came with.
                nodeListETag = list.etag;
                activeConfigJson = list.config;
                return list.nodes;
            }
        } catch (Exception error) {
            Diagnostics.logDebug("node list unavailable: " + error.getClass().getSimpleName());
        }
        // This path is also taken after an exception, so the nodes come from the config as it was
        // before the fetch.
        return VpnConfig.parse(activeConfigJson).getFailoverConfig().getNodes();
    }

    /** One candidate per node, in node order; empty when probing did not finish in time. */
    private List<FailoverEngine.Candidate> probe(List<VpnConfig.FailoverNode> nodes)
            throws InterruptedException {
        List<FailoverEngine.Candidate> candidates = new ArrayList<>();
        if (nodes.isEmpty()) {
            return candidates;
        }
        VpnConfig.FailoverConfig policy = VpnConfig.parse(activeConfigJson).getFailoverConfig();
        List<LatencyProber.ProbeTarget> targets = new ArrayList<>();
        for (VpnConfig.FailoverNode node : nodes) {
            // Targets keep node order, and the loop below pairs result i with node i, which relies
            // on results arriving in target order.
            targets.add(new LatencyProber.ProbeTarget(node.getId(), "", node.getHost(), node.getPort(), ""));
        }
        // The prober answers through a callback; the latch turns that into a blocking wait on the
        // worker, released by either results or an error.
        CountDownLatch done = new CountDownLatch(1);
        List<LatencyProber.ProbeResult> results = new ArrayList<>();
        LatencyProber.probeNodes(this, targets, policy.getProbeSamples(), policy.getProbeTimeoutMs(),
                new LatencyProber.ProbeCallback() {
                    @Override
                    public void onResults(List<LatencyProber.ProbeResult> probed) {
                        results.addAll(probed);
                        done.countDown();
                    }

                    @Override
                    public void onError(Exception error) {
                        // An error adds no results, so probe returns no candidates.
                        done.countDown();
                    }
                });
        // The wait is samples × timeout × node count plus 5 s, e.g. 3 samples at 1000 ms over 4
        // nodes give 12000 + 5000 = 17000 ms.
        done.await(policy.getProbeSamples() * (long) policy.getProbeTimeoutMs() * targets.size() + 5000,
                TimeUnit.MILLISECONDS);
        for (int index = 0; index < results.size(); index++) {
            LatencyProber.ProbeResult result = results.get(index);
            candidates.add(new FailoverEngine.Candidate(nodes.get(index), result.getSuccessCount(),
                    result.getLossPercent(), result.getAverageMs(), result.getP95Ms(),
                    result.getSampleCount()));
        }
        return candidates;
    }

    /**
     * On success the renewed config becomes active and its access_token goes to the core; on
     * failure the old config stays. The engine's in-flight mark is cleared either way.
     */
    private void refreshAuthorization() {
        try {
            activeConfigJson = NodeListFetcher.renewConfigToken(physicalNetwork(), activeConfigJson);
            SecHttpNative.updateAccessToken(new JSONObject(activeConfigJson).getString("access_token"));
        } catch (Exception error) {
            Diagnostics.logDebug("authorization refresh failed: " + error.getClass().getSimpleName());
        } finally {
            failover.clearInFlight();
        }
    }

    /**
     * A renewed credential whose tunnel snapshot matches keeps the interface; otherwise the
     * interface is built anew. Either way the core restarts with the renewed configs.
     */
    private void renewCredential() {
        try {
            WireGuardCredential renewed = WireGuardCredential.fetch(
                    this, new JSONObject(activeConfigJson), physicalNetwork(), true);
            // The comparison has to happen before credential is overwritten, because establish
            // reads the new credential's address, DNS and MTU.
            boolean keepInterface = renewed.matchesSnapshot(credential);
            credential = renewed;
            SecHttpNative.stop();
            if (!keepInterface) {
                closeTunnel();
                tunnel = establish();
            }
            SecHttpNative.start(tunnel.getFd(), coreConfig());
        } catch (Exception error) {
            Diagnostics.logDebug("credential renewal failed: " + error.getClass().getSimpleName());
        }
    }

    private void onNetworkChanged(Network network) {
        // Only a non-null network that differs from the last one changes the generation; losing
        // all networks keeps lastNetwork, so getting the same network back is no change.
        boolean generationChanged = network != null && !network.equals(lastNetwork);
        if (network != null) {
            lastNetwork = network;
        }
        if (failover != null) {
            failover.onNetworkChanged(network != null, generationChanged);
        }
    }

    /** The active config, plus the credential's ranked configs when there is one. */
    private String coreConfig() throws JSONException {
        // Rebuilt from activeConfigJson on each call, so token, node and credential changes all
        // reach the next core start.
        JSONObject config = new JSONObject(activeConfigJson);
        if (credential != null) {
            config.put("wireguard_configs", credential.configs);
        }
        return config.toString();
    }

    private ParcelFileDescriptor establish() throws PackageManager.NameNotFoundException {
        Builder builder = new Builder()
                .setSession("SecHttp")
                .addAddress(credential == null ? TUNNEL_ADDRESS : credential.clientIpv4, 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer(credential == null ? TUNNEL_DNS : credential.dnsIpv4);
        if (credential != null) {
            builder.setMtu(credential.mtu);
        }
        // A package removed since the apps were resolved makes this throw NameNotFoundException,
        // which its caller reports as the failure.
        for (String app : allowedApps) {
            builder.addAllowedApplication(app);
        }
        ParcelFileDescriptor established = builder.establish();
        // The builder returns null when VPN consent is missing; the exception's message is what
        // start passes on as the error.
        if (established == null) {
            throw new IllegalStateException("VPN_PERMISSION_REQUIRED: VPN interface could not be established");
        }
        return established;
    }

    private void closeTunnel() {
        if (tunnel != null) {
            try {
                tunnel.close();
            } catch (IOException ignored) {
            }
            // Nulled even when close throws, so the next session never reuses a closed descriptor.
            tunnel = null;
        }
    }

    private boolean isInstalled(String packageName) {
        try {
            getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException error) {
            return false;
        }
    }

    /**
     * The first network VpnController lists as usable, or null when none is listed; start,
     * failover and renewal all pass it to their fetches.
     */
    private Network physicalNetwork() {
        List<Network> networks = VpnController.listUsableNetworks(
                getSystemService(ConnectivityManager.class));
        return networks.isEmpty() ? null : networks.get(0);
    }

    private void startInForeground() {
        Notification.Builder notification = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("VPN");
        // Notification channels exist from API 26, and creating an existing channel again is
        // allowed, so this runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW));
            notification.setChannelId(CHANNEL_ID);
        }
        // Reusing id 1 on every call updates a single notification rather than adding new ones.
        startForeground(1, notification.build());
    }
}
