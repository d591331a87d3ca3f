/*
 * Works out the list of app packages that a traffic scope should target. The config's package list
 * acts as a global allowlist and is open when empty. Candidates chosen by mode are checked against
 * that list, deduplicated in order, then filtered through the injected installation check.
 * ALL_APPS, or an open scope with nothing selected, yields an empty list.
 */
package com.cyrizo.sdk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

abstract class AppScopeResolver {
    interface InstalledAppChecker {
        boolean isInstalled(String packageName);
    }

    static List<String> resolveTargets(TrafficScope config, String hostPackage, InstalledAppChecker checker) {
        boolean open = config.getPackages().isEmpty();
        Set<String> allow = new HashSet<>(config.getPackages());
        // Keeps first-seen order and drops repeats, so a selection of [a.b, a.b] asks the checker
        // about a.b only once.
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        if (config.getMode() == TrafficScope.ScopeMode.ALL_APPS) {
            return new ArrayList<>();
        }
        if (config.getMode() == TrafficScope.ScopeMode.HOST_APP_ONLY) {
            if (!open && !allow.contains(hostPackage)) {
                throw new IllegalArgumentException("VPN_APP_SCOPE_INVALID: host app is not allowed by global policy");
            }
            selected.add(hostPackage);
        } else if (config.getSelectedPackages().isEmpty()) {
            if (open) {
                return new ArrayList<>();
            }
            selected.addAll(config.getPackages());
        } else {
            for (String pkg : config.getSelectedPackages()) {
                if (!open && !allow.contains(pkg)) {
                    throw new IllegalArgumentException("VPN_APP_SCOPE_INVALID: selected app is not allowed by global policy");
                }
                selected.add(pkg);
            }
        }

        List<String> installed = new ArrayList<>();
        for (String pkg : selected) {
            if (checker.isInstalled(pkg)) {
                installed.add(pkg);
            }
        }
        // When none of the candidates is installed, this throws instead of returning an empty
        // list; an empty list is returned only by the ALL_APPS and open-unselected cases above.
        if (installed.isEmpty()) {
            throw new IllegalArgumentException("VPN_APP_ALLOWLIST_EMPTY: no allowed applications are installed");
        }
        return installed;
    }
}
