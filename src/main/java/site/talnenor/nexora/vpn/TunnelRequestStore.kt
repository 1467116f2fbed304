package site.talnenor.nexora.vpn

/**
 * In-memory holder for one pending subscription text; [take] hands it out once.
 */
object TunnelRequestStore {
    private val lock = Any()
    private var subscriptionText: String? = null

    fun put(value: String) {
        // A blank value throws IllegalArgumentException. A new put replaces any text not yet
        // taken.
        require(value.isNotBlank())
        synchronized(lock) {
            subscriptionText = value
        }
    }

    /**
     * Read and clear happen under one lock, so two callers never both receive the same text.
     */
    fun take(): String? = synchronized(lock) {
        val value = subscriptionText
        subscriptionText = null
        value
    }

    fun clear() {
        synchronized(lock) {
            subscriptionText = null
        }
    }
}
