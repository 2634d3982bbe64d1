/*
 * Keeps process-wide listener lists and fans SDK events out to them: network start, activity
 * lifecycle callbacks and state messages. Network-start and activity listeners come in through
 * registerListener, keyed by a notification string, and state listeners through addStateListener;
 * each list is created on first use. startNetworks runs every pending start listener once and then
 * empties the list. Activity listeners are held through weak references, so the lifecycle notify
 * methods skip any the garbage collector has reclaimed.
 */
package io.renreria.sdk

import android.app.Activity
import android.os.Build
import java.lang.ref.WeakReference

internal object SdkEventHub {
    private var networkStartListeners: ArrayList<Startable>? = null
    private var activityListeners: ArrayList<WeakReference<ActivityLifecycleListener>>? = null
    private var stateListeners: ArrayList<MessageListener>? = null

    /**
     * Any other notification key is silently ignored. A listener of the wrong type for its key
     * fails the cast with ClassCastException. Adding the same listener twice stores it twice, so
     * it gets notified twice.
     */
    fun registerListener(listener: Any, notification: String) {
        when (notification) {
            "network_start" -> {
                if (networkStartListeners == null) networkStartListeners = ArrayList()
                networkStartListeners?.add(listener as Startable)
            }

            "activity_control" -> {
                if (activityListeners == null) activityListeners = ArrayList()
                // Drop references whose listeners were already collected
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    activityListeners?.removeIf(ExpiredRefFilter)
                } else {
                    val iterator = activityListeners?.iterator()
                    while (iterator?.hasNext() == true) {
                        if (iterator.next().get() == null) iterator.remove()
                    }
                }
                activityListeners?.add(WeakReference(listener as ActivityLifecycleListener))
            }
        }
    }

    fun startNetworks() {
        // The list is cleared after the loop, so a second call does nothing until new listeners
        // register; the field stays a non-null empty list.
        networkStartListeners?.forEach { it.start() }
        networkStartListeners?.clear()
    }

    fun removeNetworkStartListener(listener: Startable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            networkStartListeners?.removeIf(ListenerMatcher(listener))
        } else {
            val iterator = networkStartListeners?.iterator()
            while (iterator?.hasNext() == true) {
                if (iterator.next() == listener) iterator.remove()
            }
        }
        // `isEmpty() != false` is true both for an empty list and for a null one, so either case
        // leaves the field null.
        if (networkStartListeners?.isEmpty() != false) networkStartListeners = null
    }

    fun notifyActivityPaused(activity: Activity) {
        // A reclaimed reference returns null from get() and is skipped; it is only pruned on the
        // next "activity_control" registration.
        activityListeners?.forEach { it.get()?.onPause(activity) }
    }

    fun notifyActivityResumed(activity: Activity) {
        activityListeners?.forEach { it.get()?.onResume(activity) }
    }

    fun notifyActivityDestroyed(activity: Activity) {
        activityListeners?.forEach { it.get()?.onDestroy(activity) }
    }

    fun notifyStateChanged(state: String) {
        stateListeners?.forEach { it.onMessage(state) }
    }

    /**
     * The match compares each referent with the given Startable by equality, so only an activity
     * listener equal to this argument is removed.
     */
    fun removeActivityListener(listener: Startable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            activityListeners?.removeIf(ActivityListenerMatcher(listener))
        } else {
            val iterator = activityListeners?.iterator()
            while (iterator?.hasNext() == true) {
                if (iterator.next().get() == listener) iterator.remove()
            }
        }
        if (activityListeners?.isEmpty() != false) activityListeners = null
    }

    fun addStateListener(stateListener: MessageListener) {
        if (stateListeners == null) stateListeners = ArrayList()
        stateListeners?.add(stateListener)
    }

    fun removeStateListener(stateListener: MessageListener) {
        val target = stateListeners
        // Only the first occurrence is removed; a listener added twice stays registered once. This
        // list is not reset to null when it becomes empty.
        val index = target?.indexOf(stateListener) ?: -1
        if (target != null && index != -1) target.removeAt(index)
    }

    /**
     * Predicate passed to removeIf on API 24+; true marks a reference whose listener has been
     * collected.
     */
    private object ExpiredRefFilter : (WeakReference<ActivityLifecycleListener>) -> Boolean {
        override fun invoke(reference: WeakReference<ActivityLifecycleListener>): Boolean = reference.get() == null
    }

    private class ActivityListenerMatcher(private val targetListener: Startable) :
        (WeakReference<ActivityLifecycleListener>) -> Boolean {
        override fun invoke(reference: WeakReference<ActivityLifecycleListener>): Boolean = reference.get() == targetListener
    }

    private class ListenerMatcher(private val targetListener: Startable) : (Startable) -> Boolean {
        override fun invoke(listener: Startable): Boolean = listener == targetListener
    }
}
