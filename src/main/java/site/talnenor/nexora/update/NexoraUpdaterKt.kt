/*
 * Declares an empty class with no properties or functions.
 */
package site.talnenor.nexora.update

class NexoraUpdaterKt {
}
