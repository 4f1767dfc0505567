/*
 * Serializable message model: a destination string plus data that wraps one of three operation
 * kinds. The extension properties read that operation back out.
 */
package org.nortador.agent.model

import kotlinx.serialization.Serializable

@Serializable
data class Message(val destination: String, val data: MessageData)

@Serializable
sealed interface MessageData

@Serializable
data class AgentOperation(val operation: Operation) : MessageData

@Serializable
sealed interface Operation

/**
 * The default lets an Intent decode without parameters, and wireJson still writes the empty map.
 */
@Serializable
data class Intent(val name: String, val parameters: Map<String, String> = emptyMap()) : Operation

@Serializable
data class KeyEvent(val key: String) : Operation

@Serializable
data class Action(val name: String) : Operation

/**
 * Casts unconditionally; any data that is not an AgentOperation throws ClassCastException here and
 * in every property built on this one.
 */
val Message.agentOperation: AgentOperation
    get() = data as AgentOperation

val Message.operation: Operation
    get() = agentOperation.operation

val Message.isIntent: Boolean
    get() = operation is Intent

val Message.isKeyEvent: Boolean
    get() = operation is KeyEvent
