/*
 * Pairs a name with a caller's Agent and forwards each handler call to it.
 * findDestinationAgentRecord picks the local record whose name matches a locator's agent name.
 */
package org.nortador.core.model

import kotlinx.coroutines.flow.StateFlow
import org.nortador.agent.Action
import org.nortador.agent.Agent
import org.nortador.agent.Intent
import org.nortador.agent.KeyEvent
import org.nortador.agent.model.Locator
import org.nortador.core.context.Context

class AgentRecord(val agentName: String, val agent: Agent) {
    suspend fun handleIntent(intent: Intent, context: Context) = agent.onIntent(intent, context)

    suspend fun handleKeyEvent(keyEvent: KeyEvent, context: Context) = agent.onKeyEvent(keyEvent, context)

    suspend fun handleAction(action: Action, context: Context) = agent.onAction(action, context)
}

/**
 * Reads the current snapshot of the set, and the first match in iteration order wins. No match
 * throws, for example "phone/ghost" when only "echo" is registered.
 */
fun findDestinationAgentRecord(localAgents: StateFlow<Set<AgentRecord>>, destination: Locator): AgentRecord =
    localAgents.value.firstOrNull { it.agentName == destination.agentName }
        ?: throw NoSuchElementException("No local agent named ${destination.agentName}")
