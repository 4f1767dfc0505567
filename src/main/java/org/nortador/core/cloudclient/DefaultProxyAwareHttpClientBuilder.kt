/*
 * Supplies the OkHttpClient from defaultHttpClient(), built once when the builder is constructed.
 */
package org.nortador.core.cloudclient

import okhttp3.OkHttpClient

class DefaultProxyAwareHttpClientBuilder : ProxyAwareHttpClientBuilder {
    override val client: OkHttpClient = defaultHttpClient()
}
