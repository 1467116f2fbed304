/*
 * Fetches a routing policy and saves it with saveIfNewer. A failed fetch is swallowed and leaves
 * the store unchanged.
 */
package site.talnenor.nexora.vpn

import site.talnenor.nexora.routing.RoutingPolicyClient
import site.talnenor.nexora.routing.RoutingPolicyStore

internal suspend fun fetchAndStorePolicy(policyStore: RoutingPolicyStore) {
    runCatching { RoutingPolicyClient().fetch() }.onSuccess { fetched ->
        policyStore.saveIfNewer(fetched)
    }
}
