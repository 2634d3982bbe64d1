/*
 * Defines a named lifecycle contract of nine operations, prepare through dispose, plus a nested
 * holder of empty static helpers.
 */
package io.renreria.sdk.utils;

import org.jetbrains.annotations.NotNull;

public interface Service {
    @NotNull
    String getName();

    /**
     * The interface enforces no call order and gives these methods no default bodies, so every
     * concrete implementer supplies all nine.
     */
    void prepare();
    void start();
    void pause();
    void resume();
    void stop();
    void finish();
    void release();
    void reset();
    void dispose();


    /**
     * Each helper ignores its service argument and returns at once.
     */
    public static final class ServiceDefaults {
        /**
         * An implementation can forward here when a lifecycle step needs no action.
         */
        public static void prepareDefault(@NotNull Service service) {
        }

        public static void startDefault(@NotNull Service service) {
        }

        public static void pauseDefault(@NotNull Service service) {
        }

        public static void resumeDefault(@NotNull Service service) {
        }

        public static void stopDefault(@NotNull Service service) {
        }

        public static void finishDefault(@NotNull Service service) {
        }

        public static void releaseDefault(@NotNull Service service) {
        }

        public static void resetDefault(@NotNull Service service) {
        }

        public static void disposeDefault(@NotNull Service service) {
        }
    }
}
