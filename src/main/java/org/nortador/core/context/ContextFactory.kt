/*
 * Builds the Context handed to an agent for each routed operation. Every method, the chain
 * variants included, returns a Context over the same shared renderedError flow, and the chain
 * variants ignore the web agent router they are given.
 */
package org.nortador.core.context

import kotlinx.coroutines.flow.MutableStateFlow
import org.nortador.agent.model.Message
import org.nortador.core.webagentrouter.WebAgentRouter

/**
 * Because the flow is shared, an error rendered through any context overwrites the previous one.
 */
class ContextFactory(private val renderedError: MutableStateFlow<Message?>) {
    fun createIntentContext(message: Message): Context = Context(message, renderedError)

    fun createKeyEventContext(message: Message): Context = Context(message, renderedError)

    fun createActionContext(message: Message): Context = Context(message, renderedError)

    fun createIntentChain(webAgentRouter: WebAgentRouter, message: Message): Context =
        Context(message, renderedError)

    fun createKeyEventChain(webAgentRouter: WebAgentRouter, message: Message): Context =
        Context(message, renderedError)

    fun createActionChain(webAgentRouter: WebAgentRouter, message: Message): Context =
        Context(message, renderedError)
}
