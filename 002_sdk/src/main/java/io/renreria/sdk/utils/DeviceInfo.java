/*
 * Declares an empty final DeviceInfo class with no state or behavior.
 */
package io.renreria.sdk.utils;

public final class DeviceInfo {
}
