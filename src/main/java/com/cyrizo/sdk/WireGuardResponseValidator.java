package com.cyrizo.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class WireGuardResponseValidator {
    /**
     * When the request names a node, the bootstrap and every discovery candidate must be on that
     * node. Without a requested node any edge is accepted.
     */
    static void validateSelectedEdge(WireGuardRequest request, JSONObject bootstrap,
                                     JSONArray candidates) throws JSONException {
        String requested = request.getRequestedNodeId();
        if (requested.isEmpty()) {
            return;
        }
        if (!requested.equals(bootstrap.optString("node_id").trim())) {
            throw new IllegalStateException("WireGuard credential is not on the requested node");
        }
        for (int index = 0; candidates != null && index < candidates.length(); index++) {
            if (!requested.equals(candidates.getJSONObject(index).optString("node_id").trim())) {
                throw new IllegalStateException("WireGuard candidate is not on the requested node");
            }
        }
    }
}
