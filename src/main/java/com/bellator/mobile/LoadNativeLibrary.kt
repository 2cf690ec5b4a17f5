/*
 * Hands a directory path to the native bridge, then suspends until the given deferred completes.
 */
package com.bellator.mobile

import com.github.kr328.clash.core.bridge.Bridge
import java.io.File
import kotlinx.coroutines.CompletableDeferred

suspend fun loadNative(result: CompletableDeferred<Unit>, dir: File) {
    Bridge.nativeLoad(result, dir.absolutePath)
    result.await()
}
