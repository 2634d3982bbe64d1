/*
 * Names the IO and main coroutine dispatchers and runs blocks on the main thread.
 */
package io.renreria.sdk.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

fun getIoDispatcher(): CoroutineContext {
    return Dispatchers.IO
}

fun getUiDispatcher(): CoroutineContext {
    return Dispatchers.Main
}

/**
 * The GlobalScope job is not returned and not tied to any lifecycle, so callers cannot cancel it.
 */
fun dispatch_main(block: suspend () -> Unit) {
    GlobalScope.launch(getUiDispatcher()) {
        block()
    }
}
