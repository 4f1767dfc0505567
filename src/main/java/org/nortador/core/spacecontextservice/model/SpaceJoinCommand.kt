package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable
import org.nortador.core.BuildConfig

/**
 * TenantMetadata implementation sent when joining a space.
 *
 * Carries the action identifier along with the peer's alternate id, localization context and agents.
 */
@Serializable
class SpaceJoinCommand(
    val action: String = "SPACE_JOIN",
    override val type: String = "CLIENT",
    override val clientVersion: String = BuildConfig.VERSION,
    override val name: String,
    override val role: String,
    override val status: String = "ONLINE",
    override val applicationName: String? = null,
    override val applicationVersion: String? = null,
    override val alternateId: String? = null,
    val peerAlternateId: String,
    val context: LocalizationContext,
    val agents: List<SpaceAgent> = emptyList()
) : TenantMetadata
