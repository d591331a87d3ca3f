/*
 * Holds a positive version number and an unmodifiable, ordered list of syntactically checked
 * Android package names. The factory trims each name, rejects any that fail the pattern, and drops
 * repeats while keeping first-seen order, so (3, " com.a.b", "com.a.b") gives [com.a.b].
 */
package com.cyrizo.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public final class PackagePolicy {
    /**
     * Needs at least two dot-separated segments, each starting with a letter: "com.app" passes,
     * while "app" and "com.1app" fail.
     */
    private static final Pattern PACKAGE_PATTERN = Pattern.compile("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$");

    private final long version;
    private final List<String> packages;

    private PackagePolicy(long version, List<String> packages) {
        this.version = version;
        this.packages = Collections.unmodifiableList(packages);
    }

    /**
     * An empty argument list is accepted and yields an empty package list; a null element fails in
     * validatePackage.
     */
    public static PackagePolicy of(long version, String... packages) {
        if (version <= 0) {
            throw new IllegalArgumentException("policy version must be positive");
        }
        if (packages == null) {
            throw new IllegalArgumentException("policy packages are required");
        }
        Set<String> normalized = new LinkedHashSet<>();
        for (String pkg : packages) {
            normalized.add(validatePackage(pkg));
        }
        return new PackagePolicy(version, new ArrayList<>(normalized));
    }

    public long getVersion() {
        return version;
    }

    public List<String> getPackages() {
        return packages;
    }

    static String validatePackage(String pkg) {
        if (pkg == null || pkg.trim().isEmpty()) {
            throw new IllegalArgumentException("invalid Android package");
        }
        String value = pkg.trim();
        if (!PACKAGE_PATTERN.matcher(value).matches()) {
            throw new IllegalArgumentException("invalid Android package: " + value);
        }
        return value;
    }
}
