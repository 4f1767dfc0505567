/*
 * Runs a demonstration end to end. A mock cloud server accepts a WebSocket and the phone sends a
 * space join. Each command-line argument, written destination:kind:name, then becomes a routed
 * message, and any error it renders is printed and cleared before the next argument. Agents only
 * print what they handle, while messages for other devices show up as frames the mock cloud
 * prints. Shutdown waits for the server's side of the close handshake, then stops the server and
 * the client's threads.
 */
package org.nortador

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.nortador.agent.Action
import org.nortador.agent.Intent
import org.nortador.agent.KeyEvent
import org.nortador.agent.model.AgentOperation
import org.nortador.agent.model.Message
import org.nortador.core.analytics.AnalyticsInvokeAgentLogger
import org.nortador.core.cloudclient.DefaultProxyAwareHttpClientBuilder
import org.nortador.core.cloudclient.ProxyAwareOkhttpWebSocketSessionFactory
import org.nortador.core.cloudclient.wireJson
import org.nortador.core.context.Context
import org.nortador.core.context.ContextFactory
import org.nortador.core.model.AgentRecord
import org.nortador.core.router.CloudRouterImpl
import org.nortador.core.router.RouterImpl
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.core.spacecontextservice.model.SpaceJoinCommand
import org.nortador.core.webagentrouter.WebAgentRouter

fun main(args: Array<String>) = runBlocking {
    // Completed when the server sees the close, so main does not stop the server partway through
    // the handshake.
    val cloudClosed = CompletableDeferred<Unit>()
    val cloud = MockWebServer()
    cloud.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = println("Cloud received: $text")

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Echoing the code finishes the close handshake that session.close starts.
            webSocket.close(code, null)
            cloudClosed.complete(Unit)
        }
    }))

    val httpClientBuilder = DefaultProxyAwareHttpClientBuilder()
    val session = ProxyAwareOkhttpWebSocketSessionFactory(httpClientBuilder).webSocketSession { url(cloud.url("/space")) }
    session.send(wireJson.encodeToString(SpaceJoinCommand(name = "phone", role = "GUEST", peerAlternateId = "tv", context = LocalizationContext("en", "UTC"))))

    val renderedError = MutableStateFlow<Message?>(null)
    val router = RouterImpl(
        clientIdStream = MutableStateFlow("phone"),
        cloudRouterImpl = CloudRouterImpl(session),
        localAgents = MutableStateFlow(setOf(AgentRecord("echo", PrintingAgent("Agent echo")))),
        webAgentRouter = PrintingAgent("Web agent router"),
        contextFactory = ContextFactory(renderedError),
        analyticsInvokeAgentLogger = AnalyticsInvokeAgentLogger(),
        latestRoutedMessage = MutableStateFlow(Message("", AgentOperation(org.nortador.agent.model.Action(""))))
    )
    // Each argument splits into at most three parts, so a name may itself contain colons.
    // "phone/echo:intent:weather" gives destination phone/echo and Intent weather, while
    // "phone/echo:intent" has only two parts and makes destructuring throw
    // IndexOutOfBoundsException.
    for ((destination, kind, name) in args.map { it.split(":", limit = 3) }) {
        val operation = when (kind) {
            "intent" -> org.nortador.agent.model.Intent(name)
            "key" -> org.nortador.agent.model.KeyEvent(name)
            else -> org.nortador.agent.model.Action(name)
        }
        router.route(Message(destination, AgentOperation(operation)))
        // Read after route returns, so an error is reported against the argument that caused it.
        // Clearing it stops the same error being reported again for the next argument.
        renderedError.value?.let { println("Error rendered for ${it.destination}") }
        renderedError.value = null
    }
    session.close(1000, null)
    cloudClosed.await()
    cloud.shutdown()
    // Stops OkHttp's dispatcher threads so the JVM can exit.
    httpClientBuilder.client.dispatcher.executorService.shutdown()
}

/**
 * Implementing WebAgentRouter lets one class serve both as a local agent and as the web agent
 * router.
 */
private class PrintingAgent(private val name: String) : WebAgentRouter {
    override suspend fun onIntent(intent: Intent, context: Context) = println("$name handled intent ${intent.name}")

    override suspend fun onKeyEvent(keyEvent: KeyEvent, context: Context) = println("$name handled key ${keyEvent.key}")

    override suspend fun onAction(action: Action, context: Context) = println("$name handled action ${action.name}")
}
