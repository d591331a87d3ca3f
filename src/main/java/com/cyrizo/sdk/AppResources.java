package com.cyrizo.sdk;

/**
 * Callback types of the SDK. Every callback runs on the main looper.
 */
public final class AppResources {
    private AppResources() {
    }

    public interface StatusListener {
        void onStatusChanged(VpnStatus status);
    }

    /**
     * Answers one node switch or traffic scope update: onComplete with the status after it, or
     * onError.
     */
    public interface ErrorListener {
        void onComplete(VpnStatus status);

        void onError(ControllerError error);
    }

    public static final class ControllerError extends Exception {
        private final String code;

        public ControllerError(String code, String message) {
            super(message);
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
