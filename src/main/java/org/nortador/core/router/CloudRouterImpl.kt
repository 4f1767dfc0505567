/*
 * Wraps a message in a JSON envelope that names the source and destination devices, and sends it
 * as one text frame over the cloud WebSocket.
 */
package org.nortador.core.router

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.nortador.agent.model.Message
import org.nortador.core.cloudclient.WebSocketSession
import org.nortador.core.cloudclient.wireJson

class CloudRouterImpl(private val session: WebSocketSession) {
    /** Throws when the session is closed, so the caller records a failure. */
    fun route(message: Message, currentDeviceId: String, destinationDeviceId: String) {
        val envelope = buildJsonObject {
            put("sourceDeviceId", currentDeviceId)
            put("destinationDeviceId", destinationDeviceId)
            // Encoded with wireJson, so defaulted fields such as empty Intent parameters are
            // written out.
            put("message", wireJson.encodeToJsonElement(Message.serializer(), message))
        }
        // send returns false once the socket is closing or closed; check turns that into
        // IllegalStateException.
        check(session.send(envelope.toString())) { "Cloud session closed" }
    }
}
