/*
 * Declares the suspend routing contract and a helper that turns a message into text, for example
 * "Intent weather for phone/echo".
 */
package org.nortador.core.router

import org.nortador.agent.model.Action
import org.nortador.agent.model.Intent
import org.nortador.agent.model.KeyEvent
import org.nortador.agent.model.Message
import org.nortador.agent.model.operation

interface Router {
    suspend fun route(message: Message)
}

fun getAgentOperationDescription(message: Message): String {
    // The when must cover every Operation, so a new kind will not compile until it is handled
    // here.
    val operation = when (val operation = message.operation) {
        is Intent -> "Intent ${operation.name}"
        is KeyEvent -> "KeyEvent ${operation.key}"
        is Action -> "Action ${operation.name}"
    }
    return "$operation for ${message.destination}"
}
