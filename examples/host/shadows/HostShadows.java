/*
 * Replaces VpnService.Builder and Network members with code that runs on the host JVM.
 * ShadowVpnBuilder writes each address, route, DNS server and allowed or disallowed app as one
 * text line in a static log shared by all builders. Its establish returns the read end of a fresh
 * pipe and keeps both ends in lastPipe. ShadowNetworkJvm resolves names and opens URL connections
 * through the JVM's own networking.
 */
package host.shadows;

import android.content.pm.PackageManager;
import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNetwork;

/** Host shadows for the examples and tests. Robolectric lacks JVM implementations of these platform calls: VpnService.Builder (addAddress, addRoute, addAllowedApplication throw there) and Network name lookups and openConnection. These shadows do the host's part. Register them in robolectric.properties (shadows=...), not per class. */
public final class HostShadows {
    private HostShadows() {}

    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        /**
         * The builder being shadowed; each add method returns it so chained builder calls keep
         * working.
         */
        @RealObject VpnService.Builder real;
        public static final List<String> log = new ArrayList<>();
        public static ParcelFileDescriptor[] lastPipe;

        /**
         * Closing the old write end before dropping lastPipe means a reader of the old read end
         * gets end of stream instead of blocking.
         */
        @Resetter public static void reset() { log.clear(); closeWriteEnd(); lastPipe = null; }

        private static void closeWriteEnd() {
            // Only index 1, the write end from createPipe, is closed here; the read end belongs to
            // whoever called establish. A failed close is ignored.
            try { if (lastPipe != null) lastPipe[1].close(); } catch (IOException ignored) { }
        }

        @Implementation protected VpnService.Builder addAddress(String a, int p) { log.add("addr " + a + "/" + p); return real; }
        @Implementation protected VpnService.Builder addAddress(InetAddress a, int p) { log.add("addr " + a.getHostAddress() + "/" + p); return real; }
        @Implementation protected VpnService.Builder addRoute(String a, int p) { log.add("route " + a + "/" + p); return real; }
        @Implementation protected VpnService.Builder addRoute(InetAddress a, int p) { log.add("route " + a.getHostAddress() + "/" + p); return real; }
        @Implementation protected VpnService.Builder addDnsServer(String a) { log.add("dns " + a); return real; }
        @Implementation protected VpnService.Builder addDnsServer(InetAddress a) { log.add("dns " + a.getHostAddress()); return real; }
        /**
         * The lookup comes first, so for a package that was never installed this throws and
         * nothing is logged.
         */
        @Implementation protected VpnService.Builder addAllowedApplication(String pkg) throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0); // throws NameNotFoundException if absent
            log.add("allow " + pkg); return real;
        }
        @Implementation protected VpnService.Builder addDisallowedApplication(String pkg) throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0);
            log.add("disallow " + pkg); return real;
        }
        /**
         * Each call closes the previous write end before making a new pipe, so only the latest
         * interface's pipe stays writable.
         */
        @Implementation protected ParcelFileDescriptor establish() throws IOException {
            closeWriteEnd();
            lastPipe = ParcelFileDescriptor.createPipe();
            log.add("establish");
            return lastPipe[0];
        }
    }

    /** Extends Robolectric's own ShadowNetwork so its socket-binding bookkeeping stays. */
    @Implements(Network.class)
    public static class ShadowNetworkJvm extends ShadowNetwork {
        /**
         * Names resolve through the JVM's resolver, with no tie to this particular network.
         */
        @Implementation protected InetAddress[] getAllByName(String host) throws UnknownHostException { return InetAddress.getAllByName(host); }
        @Implementation protected InetAddress getByName(String host) throws UnknownHostException { return InetAddress.getByName(host); }
        @Implementation protected URLConnection openConnection(URL url) throws IOException { return url.openConnection(); }
        @Implementation protected URLConnection openConnection(URL url, java.net.Proxy proxy) throws IOException { return url.openConnection(proxy); }
    }
}
