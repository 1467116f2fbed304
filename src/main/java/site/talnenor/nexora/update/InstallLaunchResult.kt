/*
 * Two possible outcomes of trying to start an install: it began, or a permission must be granted
 * first.
 */
package site.talnenor.nexora.update

enum class InstallLaunchResult {
    STARTED,
    PERMISSION_REQUIRED
}
