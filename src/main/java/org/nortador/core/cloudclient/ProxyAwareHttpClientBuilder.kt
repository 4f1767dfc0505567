/*
 * Declares the OkHttpClient that WebSocket session factories take from a builder.
 */
package org.nortador.core.cloudclient

import okhttp3.OkHttpClient

interface ProxyAwareHttpClientBuilder {
    val client: OkHttpClient
}
