/*
 * A singleton holding the consent layer's open and ready flags, where each helper sets them in
 * fixed pairs and isOpen exposes only the open flag.
 */
package net.norrorel.sdk.consentlayer

internal object CmpState {

    // Layers

    private var isLayerOpen = false

    // Consent

    private var isReady: Boolean = true

    private var hasRejectedAll: Boolean = false

    // Helper functions

    fun openLayer() {
        this.isLayerOpen = true
        this.isReady = false
    }

    fun closeLayer() {
        this.isLayerOpen = false
        this.isReady = true
    }

    /**
     * While loading, the layer is neither open nor ready, unlike openLayer, which marks it open.
     */
    fun loadingLayer() {
        this.isLayerOpen = false
        this.isReady = false
    }

    fun rejectAll() {
        this.isLayerOpen = false
        this.hasRejectedAll = true
    }

    fun acceptAll() {
        this.isLayerOpen = false
    }

    fun consentReceived() {
        this.isReady = true
    }

    // Getters

    fun isOpen(): Boolean {
        return this.isLayerOpen
    }

}
