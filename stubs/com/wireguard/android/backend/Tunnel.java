// Stand-in for the WireGuard userspace backend's Tunnel (native, not served): a named tunnel told of its state.
package com.wireguard.android.backend;

public interface Tunnel {
    String getName();

    void onStateChange(State newState);

    enum State {
        DOWN,
        TOGGLE,
        UP
    }
}
