/*
 * Serializable command that carries tenant metadata with a localization context and agent list;
 * callers must give name, role and context, and action, type, client version and status fall back
 * to fixed defaults.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable
import org.nortador.core.BuildConfig

/**
 * The internal constructor limits creation to this module, and kotlinx.serialization leaves
 * default-valued fields out of the output unless the format encodes defaults.
 */
@Serializable
class SpaceTenantUpdateCommand internal constructor(
    val action: String = "SPACE_TENANT_PARTIAL_UPDATE",
    override val type: String = "CLIENT",
    override val clientVersion: String = BuildConfig.VERSION,
    override val name: String,
    override val role: String,
    override val status: String = "ONLINE",
    override val applicationName: String? = null,
    override val applicationVersion: String? = null,
    override val alternateId: String? = null,
    val context: LocalizationContext,
    val agents: List<SpaceAgent> = listOf()
) : TenantMetadata
