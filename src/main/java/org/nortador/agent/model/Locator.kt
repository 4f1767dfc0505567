/*
 * Splits a destination string at its first slash into a device id and an agent name.
 */
package org.nortador.agent.model

/** "deviceId/agentName"; a web agent's name is "web/...". */
class Locator(val value: String) {
    val deviceId: String
        get() = value.substringBefore('/')

    val agentName: String
        get() = value.substringAfter('/')
}

fun Locator.isLocal(currentDeviceId: String): Boolean = deviceId == currentDeviceId

/**
 * Checks the agent name, so "phone/web/news" is web, while "web/x" (device "web", agent "x") is
 * not.
 */
fun Locator.isWeb(): Boolean = agentName.startsWith("web/")
