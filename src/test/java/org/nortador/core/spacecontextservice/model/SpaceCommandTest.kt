/*
 * Checks that each space command encodes with wireJson to JSON that opens with its action name.
 * The JSON must then carry the defaulted tenant fields, the given name and role, the localization
 * context and an empty agent list, and the join command also carries its peer id.
 */
package org.nortador.core.spacecontextservice.model

import kotlin.test.Test
import kotlin.test.assertContains
import org.nortador.core.cloudclient.wireJson

class SpaceCommandTest {
    @Test
    fun commandsCarryTheirActionDefaultsAndGivenFields() {
        val context = LocalizationContext("en-US", "UTC")
        // Keyed by the expected action; the create command nests its tenant fields inside a
        // Tenant.
        val commands = mapOf(
            "SPACE_CREATE" to wireJson.encodeToString(SpaceCreateCommand(tenant = SpaceCreateCommand.Tenant(name = "tv", role = "HOST", context = context))),
            "SPACE_JOIN" to wireJson.encodeToString(SpaceJoinCommand(name = "tv", role = "HOST", peerAlternateId = "phone", context = context)),
            "SPACE_TENANT_PARTIAL_UPDATE" to wireJson.encodeToString(SpaceTenantUpdateCommand(name = "tv", role = "HOST", context = context))
        )
        for ((action, json) in commands) {
            assertContains(json, """{"action":"$action",""")
            // type, clientVersion and status come from the commands' defaults, not from the test,
            // so they appear only because wireJson encodes defaults.
            assertContains(json, """"type":"CLIENT","clientVersion":"10.6.0","name":"tv","role":"HOST","status":"ONLINE",""")
            assertContains(json, """"context":{"locale":"en-US","timeZone":"UTC"},"agents":[]""")
        }
        assertContains(commands.getValue("SPACE_JOIN"), """"peerAlternateId":"phone",""")
    }
}
