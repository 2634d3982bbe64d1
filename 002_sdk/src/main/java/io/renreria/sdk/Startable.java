/*
 * Single-method contract for objects started with no arguments and no result.
 */
package io.renreria.sdk;

public interface Startable {
    void start();
}
