/*
 * Holds the tunnel-shaping values of a credential as one immutable value, so two credentials can
 * be compared by those values alone. equals and hashCode cover the same nine fields, so snapshots
 * also work as map keys and set members.
 */
package com.cyrizo.sdk;

import java.util.Objects;

/**
 * Abstract and with no members of its own, it only scopes the nested snapshot type inside the
 * package.
 */
abstract class TokenUpdateCheck {
    /**
     * The tunnel-shaping fields of a credential. Two snapshots are equal when all nine fields are,
     * so a renewed credential with an equal snapshot can keep the established interface.
     */
    static final class TunnelSnapshot {
        private final String clientIpv4;
        private final String dnsIpv4;
        private final String allowedIps;
        private final String routingMode;
        private final String fakeIpv4Cidr;
        private final String fakeIpv6Cidr;
        private final String dnsPolicyRevision;
        private final boolean endpointProtectRequired;
        private final int mtu;

        /**
         * Each argument is stored as given with no checks, so any String field may be null.
         */
        TunnelSnapshot(String clientIpv4, String dnsIpv4, String allowedIps, String routingMode,
                       String fakeIpv4Cidr, String fakeIpv6Cidr, String dnsPolicyRevision,
                       boolean endpointProtectRequired, int mtu) {
            this.clientIpv4 = clientIpv4;
            this.dnsIpv4 = dnsIpv4;
            this.allowedIps = allowedIps;
            this.routingMode = routingMode;
            this.fakeIpv4Cidr = fakeIpv4Cidr;
            this.fakeIpv6Cidr = fakeIpv6Cidr;
            this.dnsPolicyRevision = dnsPolicyRevision;
            this.endpointProtectRequired = endpointProtectRequired;
            this.mtu = mtu;
        }

        @Override
        public boolean equals(Object other) {
            // A null argument fails the instanceof test, so equals(null) returns false.
            if (!(other instanceof TunnelSnapshot)) {
                return false;
            }
            TunnelSnapshot that = (TunnelSnapshot) other;
            // Objects.equals treats two nulls as equal, so snapshots built from the same missing
            // values match. A difference in any single field, mtu included, makes them unequal.
            return Objects.equals(clientIpv4, that.clientIpv4)
                    && Objects.equals(dnsIpv4, that.dnsIpv4)
                    && Objects.equals(allowedIps, that.allowedIps)
                    && Objects.equals(routingMode, that.routingMode)
                    && Objects.equals(fakeIpv4Cidr, that.fakeIpv4Cidr)
                    && Objects.equals(fakeIpv6Cidr, that.fakeIpv6Cidr)
                    && Objects.equals(dnsPolicyRevision, that.dnsPolicyRevision)
                    && endpointProtectRequired == that.endpointProtectRequired
                    && mtu == that.mtu;
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields that equals compares, boxing the boolean and the int, so
            // equal snapshots always share a hash code.
            return Objects.hash(clientIpv4, dnsIpv4, allowedIps, routingMode, fakeIpv4Cidr,
                    fakeIpv6Cidr, dnsPolicyRevision, endpointProtectRequired, mtu);
        }
    }
}
