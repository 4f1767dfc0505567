package org.nortador.core.cloudclient

import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket

/**
 * These aliases keep OkHttp types behind cloudclient names; a session is a plain OkHttp WebSocket.
 */
typealias RequestBuilder = Request.Builder

typealias WebSocketSession = WebSocket

interface WebSocketSessionFactory {
    suspend fun webSocketSession(requestBuilder: suspend RequestBuilder.() -> Unit): WebSocketSession
}

/** Encodes defaults, so commands carry their action, type, clientVersion and status. */
val wireJson: Json = Json { encodeDefaults = true }

/** Takes its proxy from the JVM's ProxySelector (-Dhttp.proxyHost, -Dhttps.proxyHost). */
fun defaultHttpClient(): OkHttpClient = OkHttpClient()
