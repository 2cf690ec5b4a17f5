/*
 * Bridges an OkHttp Call into a coroutine. The call is enqueued asynchronously, and its callback
 * resumes the suspended caller with either the IOException or the value returned by consume, or
 * with any exception consume throws. Cancelling the coroutine cancels the call, and a response
 * that arrives after cancellation is closed without being passed to consume.
 */
package com.bellator.mobile

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal suspend fun <T> Call.consumeCancellable(consume: (Response) -> T): T =
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    continuation.resumeWith(
                        runCatching {
                            response.use {
                                // Response.use closes the response even when this throws or
                                // consume fails, so the body is released on every path.
                                if (!continuation.isActive) throw CancellationException()
                                consume(it)
                            }
                        },
                    )
                }
            },
        )
    }
