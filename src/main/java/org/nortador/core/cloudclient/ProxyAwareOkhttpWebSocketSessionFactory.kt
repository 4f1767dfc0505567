/*
 * Opens WebSocket sessions over the client that a ProxyAwareHttpClientBuilder supplies, using
 * DefaultProxyAwareHttpClientBuilder unless another is passed; the default logger is named after
 * OkhttpWebSocketSessionFactory.
 */
package org.nortador.core.cloudclient

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ProxyAwareOkhttpWebSocketSessionFactory(
    private val httpClientBuilder: ProxyAwareHttpClientBuilder = DefaultProxyAwareHttpClientBuilder(),
    private val log: Logger = LoggerFactory.getLogger(OkhttpWebSocketSessionFactory::class.java)
) : WebSocketSessionFactory {
    override suspend fun webSocketSession(
        requestBuilder: suspend RequestBuilder.() -> Unit
    ): WebSocketSession {
        // Reads the builder's client on each call and hands it, with the request lambda and
        // logger, to the shared session function.
        return webSocketSession(httpClientBuilder.client, requestBuilder, log)
    }

}
