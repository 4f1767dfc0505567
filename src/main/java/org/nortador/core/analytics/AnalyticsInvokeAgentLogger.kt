package org.nortador.core.analytics

import org.nortador.agent.model.Message
import org.nortador.agent.model.operation
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** Writes one analytics line to the log; no analytics service is called. */
class AnalyticsInvokeAgentLogger(
    private val log: Logger = LoggerFactory.getLogger(AnalyticsInvokeAgentLogger::class.java)
) {
    fun logOperation(message: Message, success: Boolean) {
        // Uses the operation's class simple name, e.g. "invoke_agent Intent phone/echo
        // success=true".
        log.info("invoke_agent ${message.operation::class.simpleName} ${message.destination} success=$success")
    }
}
