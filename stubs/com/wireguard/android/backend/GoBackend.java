// Stand-in for the WireGuard userspace backend (GoBackend, native Go code, not served): it keeps each
// tunnel's state and tells the tunnel when it changes. No packets are carried.
package com.wireguard.android.backend;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class GoBackend {
    private final Map<String, Tunnel.State> states = new HashMap<>();

    public GoBackend(Context context) {
    }

    /** TOGGLE flips UP and DOWN. Bringing a tunnel UP needs its configuration. */
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Object config) {
        Tunnel.State current = states.getOrDefault(tunnel.getName(), Tunnel.State.DOWN);
        Tunnel.State next = state == Tunnel.State.TOGGLE
                ? (current == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP) : state;
        if (next == Tunnel.State.UP && config == null) {
            throw new IllegalArgumentException("Tunnel " + tunnel.getName() + " has no configuration");
        }
        states.put(tunnel.getName(), next);
        if (next != current) {
            tunnel.onStateChange(next);
        }
        return next;
    }
}
