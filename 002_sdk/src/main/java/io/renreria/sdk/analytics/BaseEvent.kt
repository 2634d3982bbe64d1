/*
 * Defines a named analytics event. Its numeric value is seconds since session start, and
 * subclasses can override the accessors and params.
 */
package io.renreria.sdk.analytics

internal open class BaseEvent {
    private var name: String? = null
    internal var elapsedTime: Double = 0.0

    open fun getName(): String? {
        return this.name
    }

    open fun setName(name: String?) {
        this.name = name
    }

    open fun getValue(): Double {
        return this.elapsedTime
    }

    open fun setValue(value: Double) {
        this.elapsedTime = value
    }

    fun updateValue(value: Double) {
        setValue(value)
    }

    open fun getParams(): Map<String, Any?>? {
        return mutableMapOf()
    }

    companion object {

        /**
         * The value is stamped from SessionTimer, so it is 0.0 while no start time is set.
         */
        fun create(name: String): BaseEvent {
            val event = BaseEvent()
            event.setName(name)
            event.setValue(SessionTimer.getElapsedSeconds())
            return event
        }
    }
}
