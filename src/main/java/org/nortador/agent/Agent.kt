/*
 * Defines the callbacks a caller's agent implements, plus plain Intent, KeyEvent and Action
 * classes. The extensions below convert the serializable model types of the same names, so agents
 * never receive wire objects.
 */
package org.nortador.agent

import org.nortador.core.context.Context

/** Implemented by the library's caller. */
interface Agent {
    suspend fun onIntent(intent: Intent, context: Context)

    suspend fun onKeyEvent(keyEvent: KeyEvent, context: Context)

    suspend fun onAction(action: Action, context: Context)
}

class Intent(val name: String, val parameters: Map<String, String>)

class KeyEvent(val key: String)

class Action(val name: String)

/**
 * The parameters map is passed through as it is, without a copy.
 */
fun org.nortador.agent.model.Intent.toIntent(): Intent = Intent(name, parameters)

fun org.nortador.agent.model.KeyEvent.toKeyEvent(): KeyEvent = KeyEvent(key)

fun org.nortador.agent.model.Action.toAction(): Action = Action(name)
