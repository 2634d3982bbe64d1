/*
 * Compile-time build flags: debug is off, the build type is release, and the SDK package name is
 * recorded.
 */
package io.renreria.sdk;

public final class BuildInfo {
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "io.renreria.sdk";
    public static final String BUILD_TYPE = "release";
}
