/*
 * Lists the states an origin location lookup can report.
 */
package site.talnenor.nexora.location

enum class OriginLocationStatus {
    LOADING,
    READY,
    CACHED,
    UNAVAILABLE,
}
