package io.renreria.sdk.analytics

/**
 * Accessors are open so subclasses can override storage. Base events carry no params.
 */
internal open class AnalyticsEvent2 {
    private var name: String? = null
    internal var value2: Double = 0.0

    open fun getName(): String? {
        return this.name
    }

    open fun setName(name: String?) {
        this.name = name
    }

    open fun getValue(): Double {
        return this.value2
    }

    open fun setValue(value: Double) {
        this.value2 = value
    }

    /**
     * Goes through setValue so that subclass overrides still apply.
     */
    fun updateValue(value: Double) {
        setValue(value)
    }

    open fun getParams(): Map<String, Any?>? {
        return mutableMapOf()
    }

    companion object {

        /**
         * The value is the session elapsed seconds at creation, or 0.0 if the timer has not
         * started.
         */
        fun create(name: String): AnalyticsEvent2 {
            val event = AnalyticsEvent2()
            event.setName(name)
            event.setValue(SessionTimer.getElapsedSeconds())
            return event
        }
    }
}
