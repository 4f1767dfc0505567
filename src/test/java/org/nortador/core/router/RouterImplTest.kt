/*
 * Tests routing against a mock cloud WebSocket server and recording agents. Local operations
 * should reach the named agent and update latestRoutedMessage, and web destinations should go to
 * the web agent router. Failures should publish their message to renderedError, except for
 * actions, and other devices should be reached through cloud frames. Each test builds its router
 * through router(), which queues a WebSocket upgrade on the mock server and opens a fresh session.
 * Frames the server receives land in cloudFrames for the test to poll.
 */
package org.nortador.core.router

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.nortador.agent.model.Action
import org.nortador.agent.model.AgentOperation
import org.nortador.agent.model.Intent
import org.nortador.agent.model.KeyEvent
import org.nortador.agent.model.Message
import org.nortador.agent.model.Operation
import org.nortador.core.analytics.AnalyticsInvokeAgentLogger
import org.nortador.core.cloudclient.DefaultProxyAwareHttpClientBuilder
import org.nortador.core.cloudclient.ProxyAwareOkhttpWebSocketSessionFactory
import org.nortador.core.cloudclient.WebSocketSession
import org.nortador.core.context.Context
import org.nortador.core.context.ContextFactory
import org.nortador.core.model.AgentRecord
import org.nortador.core.webagentrouter.WebAgentRouter

class RouterImplTest {
    private val cloud = MockWebServer()
    /**
     * A blocking queue, because the server's listener adds on OkHttp threads while the test waits
     * on its own thread.
     */
    private val cloudFrames = LinkedBlockingQueue<String>()
    private val sessionFactory = ProxyAwareOkhttpWebSocketSessionFactory(DefaultProxyAwareHttpClientBuilder())
    /**
     * Assigned only by router(), so a test must call router() before touching it.
     */
    private lateinit var session: WebSocketSession
    private val renderedError = MutableStateFlow<Message?>(null)
    /**
     * The initial empty destination lets a test tell whether any route has replaced it.
     */
    private val latestRoutedMessage = MutableStateFlow(message("", Action("")))
    private val agent = RecordingAgent()
    private val webAgentRouter = RecordingAgent()

    /**
     * Stops the mock server after each test; only the cloud test closes its session itself.
     */
    @AfterTest
    fun shutDown() = cloud.shutdown()

    private fun message(destination: String, operation: Operation) = Message(destination, AgentOperation(operation))

    /** Joined as the example joins it. */
    private suspend fun router(webAgentRouter: WebAgentRouter? = null): RouterImpl {
        cloud.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                cloudFrames.add(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }
        }))
        // Each call opens a new session that consumes the upgrade just queued, since the mock
        // server answers requests in queue order.
        session = sessionFactory.webSocketSession { url(cloud.url("/space")) }
        // A null webAgentRouter leaves web destinations with no handler, which the failure test
        // relies on.
        return RouterImpl(
            clientIdStream = MutableStateFlow("phone"),
            cloudRouterImpl = CloudRouterImpl(session),
            localAgents = MutableStateFlow(setOf(AgentRecord("echo", agent))),
            webAgentRouter = webAgentRouter,
            contextFactory = ContextFactory(renderedError),
            analyticsInvokeAgentLogger = AnalyticsInvokeAgentLogger(),
            latestRoutedMessage = latestRoutedMessage
        )
    }

    @Test
    fun localAndWebOperationsReachTheirAgent() = runBlocking {
        val router = router(webAgentRouter)
        // The Intent records as "weather {city=Lima}", built from its name and the map's toString.
        for (operation in listOf(Intent("weather", mapOf("city" to "Lima")), KeyEvent("OK"), Action("refresh"))) {
            router.route(message("phone/echo", operation))
            // Data-class equality, so the stored message must match in destination and operation.
            assertEquals(message("phone/echo", operation), latestRoutedMessage.value)
        }
        // "phone/web/news" is on this device and its agent name starts with "web/", so the web
        // agent router handles it, not echo.
        router.route(message("phone/web/news", KeyEvent("UP")))
        assertEquals(listOf("weather {city=Lima}", "OK", "refresh"), agent.handled)
        assertEquals(listOf("UP"), webAgentRouter.handled)
        assertNull(renderedError.value)
    }

    @Test
    fun failuresRenderAnErrorExceptForActions() = runBlocking {
        val router = router(webAgentRouter = null)
        // Three ways to fail: no agent named ghost, an agent that throws on a name starting
        // "fail", and a web destination with no web agent router.
        for (failing in listOf(message("phone/ghost", Intent("hi")), message("phone/echo", Intent("fail")), message("phone/web/a", KeyEvent("UP")))) {
            router.route(failing)
            // Not cleared between iterations, but each failure overwrites it, so equality shows
            // which message was rendered.
            assertEquals(failing, renderedError.value)
        }
        // Cleared so the next assertion shows that the failing action rendered nothing.
        renderedError.value = null
        router.route(message("phone/echo", Action("fail")))
        assertNull(renderedError.value)
        // No route in this test succeeds, so latestRoutedMessage is expected to keep its initial
        // empty destination.
        assertEquals("", latestRoutedMessage.value.destination)
    }

    @Test
    fun otherDevicesAreReachedThroughTheCloud() = runBlocking {
        val router = router()
        router.route(message("tv/echo", Intent("lights")))
        // Waits up to five seconds because the frame arrives on the server's thread; !! fails the
        // test if nothing came.
        val frame = cloudFrames.poll(5, TimeUnit.SECONDS)!!
        // Expects "phone" from clientIdStream as the source and "tv" from the locator as the
        // destination, ahead of the encoded message.
        assertContains(frame, """{"sourceDeviceId":"phone","destinationDeviceId":"tv","message":{"destination":"tv/echo",""")
        assertContains(frame, """"name":"lights"""")

        // After close, send returns false and CloudRouterImpl throws, so the router is expected to
        // render this message.
        session.close(1000, null)
        router.route(message("tv/echo", Intent("dim")))
        assertEquals(message("tv/echo", Intent("dim")), renderedError.value)

        // A plain response without an upgrade makes the handshake fail, so opening a session is
        // expected to throw.
        cloud.enqueue(MockResponse())
        assertFails { sessionFactory.webSocketSession { url(cloud.url("/space")) } }
        // assertFails returns the Throwable; ending with Unit keeps runBlocking's result, and so
        // the test method, returning Unit.
        Unit
    }

    /** A name starting "fail" throws. */
    private class RecordingAgent : WebAgentRouter {
        /**
         * Collects names in call order across all three handler kinds.
         */
        val handled = mutableListOf<String>()

        override suspend fun onIntent(intent: org.nortador.agent.Intent, context: Context) = record("${intent.name} ${intent.parameters}")

        override suspend fun onKeyEvent(keyEvent: org.nortador.agent.KeyEvent, context: Context) = record(keyEvent.key)

        override suspend fun onAction(action: org.nortador.agent.Action, context: Context) = record(action.name)

        private fun record(name: String) {
            // Throws IllegalStateException before recording, so a failing name never reaches
            // handled.
            check(!name.startsWith("fail")) { "$name failed" }
            handled.add(name)
        }
    }
}
