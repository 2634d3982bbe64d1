/*
 * Passes each call straight to the wrapped Service; stop forwards to finish, and show forwards to
 * stop.
 */
package io.renreria.sdk.utils

class PlatformWrapper(val platform: Service) {

    fun greeting(): String = "++Hello, ${platform.name}!"

    fun start() {
        platform.start()
    }

    fun release() {
        platform.release()
    }

    fun pause() {
        platform.pause()
    }

    fun resume() {
        platform.resume()
    }

    fun stop() {
        platform.finish()
    }

    fun show() {
        platform.stop()
    }

    fun destroy() {
        platform.dispose()
    }
}
