/*
 * Opens an OkHttp WebSocket and suspends until it is open, turning listener callbacks into a
 * coroutine result. onOpen resumes with the socket, onFailure resumes with the error, and
 * cancelling the caller cancels the socket. The factory class only binds a client and logger to
 * the top-level function.
 */
package org.nortador.core.cloudclient

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class OkhttpWebSocketSessionFactory(
    private val httpClient: OkHttpClient,
    private val log: Logger = LoggerFactory.getLogger(OkhttpWebSocketSessionFactory::class.java)
) : WebSocketSessionFactory {
    override suspend fun webSocketSession(
        requestBuilder: suspend RequestBuilder.() -> Unit
    ): WebSocketSession = webSocketSession(httpClient, requestBuilder, log)
}

suspend fun webSocketSession(
    httpClient: OkHttpClient,
    requestBuilder: suspend RequestBuilder.() -> Unit,
    log: Logger
): WebSocketSession {
    // The builder runs before suspending, so build() throws here, outside the callbacks, if the
    // block sets no url.
    val request = RequestBuilder().apply { requestBuilder() }.build()
    return suspendCancellableCoroutine { continuation ->
        val session = httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                continuation.resume(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                log.error("WebSocket session to ${request.url} failed", t)
                // Guarded because OkHttp also reports failures after the socket has opened, when
                // the continuation has already resumed or been cancelled.
                if (continuation.isActive) continuation.resumeWithException(t)
            }
        })
        // Without this, a caller cancelled while waiting would leave the connection attempt
        // running.
        continuation.invokeOnCancellation { session.cancel() }
    }
}
