/*
 * The four results of accessState, with UNKNOWN used when no usable expiry is available.
 */
package site.talnenor.nexora.account

enum class AccountAccessState { ACTIVE, EXPIRING, EXPIRED, UNKNOWN }
