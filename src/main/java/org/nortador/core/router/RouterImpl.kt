/*
 * Sends each agent-operation message to one of three targets: the cloud router when the
 * destination is not local to this device, the web agent router for local web destinations, or a
 * local agent record otherwise. route is the single entry point. It picks the target, records the
 * last routed message and logs success or failure to analytics. Intent and key-event failures get
 * an error rendered once: the inner handlers render it and wrap the failure in
 * ErrorRenderedException, so route's catch knows not to render again. Action failures are only
 * logged, never rendered.
 */
package org.nortador.core.router

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.nortador.agent.toAction
import org.nortador.agent.toIntent
import org.nortador.agent.toKeyEvent
import org.nortador.agent.model.AgentOperation
import org.nortador.agent.model.Locator
import org.nortador.agent.model.Message
import org.nortador.agent.model.agentOperation
import org.nortador.agent.model.isIntent
import org.nortador.agent.model.isKeyEvent
import org.nortador.agent.model.isLocal
import org.nortador.agent.model.isWeb
import org.nortador.agent.model.operation
import org.nortador.core.analytics.AnalyticsInvokeAgentLogger
import org.nortador.core.context.ContextFactory
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.findDestinationAgentRecord
import org.nortador.core.webagentrouter.WebAgentRouter
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * clientIdStream and localAgents are read at routing time, so each call sees their current values.
 * latestRoutedMessage is written after each successful dispatch.
 */
class RouterImpl(
    private val clientIdStream: StateFlow<String?>,
    private val cloudRouterImpl: CloudRouterImpl,
    private val localAgents: StateFlow<Set<AgentRecord>>,
    private val webAgentRouter: WebAgentRouter?,
    private val contextFactory: ContextFactory,
    private val log: Logger = LoggerFactory.getLogger(RouterImpl::class.java),
    private val analyticsInvokeAgentLogger: AnalyticsInvokeAgentLogger,
    private val latestRoutedMessage: MutableStateFlow<Message>,
) : Router {

    override suspend fun route(message: Message) {
        // Messages whose payload is not an AgentOperation are dropped with no logging or
        // analytics.
        if (message.data !is AgentOperation) {
            return
        }

        try {
            val destination = Locator(message.destination)

            log.info("Routing ${getAgentOperationDescription(message)}...")

            // A null client id becomes an empty string before the locality check.
            val currentDeviceId = clientIdStream.value ?: ""

            if (!destination.isLocal(currentDeviceId)) {
                cloudRouterImpl.route(
                    message = message,
                    currentDeviceId = currentDeviceId,
                    destinationDeviceId = destination.deviceId
                )
            } else if (destination.isWeb()) {
                routeToWebAgentRouter(message)
            } else {
                routeToAgent(message)
            }

            // Only reached when the chosen route returned normally. A failed dispatch leaves the
            // previous value in place and logs analytics as false instead.
            latestRoutedMessage.update { message }
            analyticsInvokeAgentLogger.logOperation(message, true)

        } catch (e: Exception) {
            log.error("Error routing $message", e)
            analyticsInvokeAgentLogger.logOperation(message, false)

            // Render here only for failures not already rendered deeper. An ErrorRenderedException
            // means the handler's context has already shown the error, so rendering again would
            // show it twice. Actions fall through with no rendering.
            if (message.isIntent && e !is ErrorRenderedException) {
                contextFactory.createIntentContext(message).renderError()
            } else if (message.isKeyEvent && e !is ErrorRenderedException) {
                contextFactory.createKeyEventContext(message).renderError()
            }
        }
    }

    private suspend fun routeToWebAgentRouter(message: Message) {
        // Throws IllegalStateException when no web router was supplied, which route catches and
        // logs as a failure. After this check the smart cast lets webAgentRouter be used as
        // non-null below.
        checkNotNull(webAgentRouter) { "Web agent router not available" }

        when (val operation = message.agentOperation.operation) {
            is org.nortador.agent.model.Intent -> {
                val intent = operation.toIntent()
                val context = contextFactory.createIntentChain(webAgentRouter, message)

                try {
                    webAgentRouter.onIntent(intent, context)
                } catch (e: Throwable) {
                    // Show the error to the user, then pass the failure on
                    runCatching {
                        log.error("Rendering error for ${getAgentOperationDescription(message)}...")
                        context.renderError()
                    }
                    // Exceptions are wrapped so that route skips its own rendering. Other
                    // Throwables, such as Errors, are rethrown unchanged and pass through route's
                    // catch of Exception, so they skip analytics too.
                    throw if (e is Exception) ErrorRenderedException(e) else e
                }
            }
            is org.nortador.agent.model.KeyEvent -> {
                val keyEvent = operation.toKeyEvent()
                val context = contextFactory.createKeyEventChain(webAgentRouter, message)

                try {
                    webAgentRouter.onKeyEvent(keyEvent, context)
                } catch (e: Throwable) {
                    runCatching {
                        log.error("Rendering error for ${getAgentOperationDescription(message)}...")
                        context.renderError()
                    }
                    throw if (e is Exception) ErrorRenderedException(e) else e
                }
            }
            is org.nortador.agent.model.Action -> {
                val action = operation.toAction()
                val context = contextFactory.createActionChain(webAgentRouter, message)

                // Action failures here are not wrapped, so they reach route unchanged and get only
                // logging and failed analytics.
                webAgentRouter.onAction(action, context)
            }
        }
    }

    private suspend fun routeToAgent(message: Message) {
        // Looks up the target record among the current local agents by the message's destination.
        val agent = findDestinationAgentRecord(localAgents, Locator(message.destination))

        when (val operation = message.operation) {
            is org.nortador.agent.model.Action -> {
                val action = operation.toAction()
                val context = contextFactory.createActionContext(message)
                agent.handleAction(action, context)
            }
            is org.nortador.agent.model.Intent -> {
                val intent = operation.toIntent()
                val context = contextFactory.createIntentContext(message)

                try {
                    agent.handleIntent(intent, context)
                } catch (e: Throwable) {
                    runCatching {
                        log.error("Rendering error for ${getAgentOperationDescription(message)}...")
                        context.renderError()
                    }
                    throw if (e is Exception) ErrorRenderedException(e) else e
                }
            }
            is org.nortador.agent.model.KeyEvent -> {
                val keyEvent = operation.toKeyEvent()
                val context = contextFactory.createKeyEventContext(message)

                try {
                    agent.handleKeyEvent(keyEvent, context)
                } catch (e: Throwable) {
                    runCatching {
                        log.error("Rendering error for ${getAgentOperationDescription(message)}...")
                        context.renderError()
                    }
                    throw if (e is Exception) ErrorRenderedException(e) else e
                }
            }
        }

        // Logged only after the handler returns; a thrown failure skips it.
        log.info("${getAgentOperationDescription(message)} handled by agent: ${agent.agentName}")
    }
}

/**
 * Marks that the error has already been rendered to the user. It keeps the original exception as
 * its cause, so the log in route still shows it.
 */
private class ErrorRenderedException(cause: Exception) : Exception(cause)
