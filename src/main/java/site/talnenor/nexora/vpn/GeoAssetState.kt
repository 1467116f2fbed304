/*
 * Describes a geo asset directory with optional revision, server-managed flag and routing profile.
 */
package site.talnenor.nexora.vpn

import java.io.File

data class GeoAssetState(
    val directory: File,
    val revision: Long?,
    val serverManaged: Boolean,
    val routingProfile: ServerRoutingProfile?,
)
