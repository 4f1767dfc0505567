/*
 * Serializable command pairing an action label with a tenant whose defaults leave callers
 * supplying only name, role and localization context.
 */
package org.nortador.core.spacecontextservice.model

import kotlinx.serialization.Serializable
import org.nortador.core.BuildConfig

/**
 * Under kotlinx Json's default settings, action stays out of the encoded output while it keeps its
 * default value.
 */
@Serializable
class SpaceCreateCommand(
    val action:String="SPACE_CREATE",
    val tenant:Tenant

) {
    /**
     * clientVersion defaults to BuildConfig.VERSION, and agents defaults to an empty list.
     */
    @Serializable
      class Tenant(
        override val type:String="CLIENT",
        override val clientVersion:String=BuildConfig.VERSION,
        override val name:String,
        override val role:String,
        override val status:String="ONLINE",
        override val applicationName:String?=null,
        override val applicationVersion:String?=null,
        override val alternateId:String?=null,
        val context: LocalizationContext,
        val agents: List<SpaceAgent> = emptyList()
    ):TenantMetadata
}
