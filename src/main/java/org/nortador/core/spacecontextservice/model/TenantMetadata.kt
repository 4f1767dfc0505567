/*
 * Declares the fields a tenant exposes, and two serializable values the space commands embed: a
 * locale with its time zone, and a named agent.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable

interface TenantMetadata {
    val type: String
    val clientVersion: String
    val name: String
    val role: String
    val status: String
    val applicationName: String?
    val applicationVersion: String?
    val alternateId: String?
}

@Serializable
class LocalizationContext(val locale: String, val timeZone: String)

@Serializable
class SpaceAgent(val name: String)
