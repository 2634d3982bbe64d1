/*
 * Tracks when the whole app goes to the background and comes back. A locked count of started
 * activities reaching zero marks the app stopped and sends "stop". The next resume clears that
 * mark and sends "resume". Resume, pause and destroy events are passed on to SdkEventHub.
 */
package io.renreria.sdk.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import io.renreria.sdk.BIDConfiguration
import io.renreria.sdk.SdkEventHub

internal class ActivityLifecycleTracker(context: Context) {

    /**
     * Number of activities between start and stop, changed only under the lock.
     */
    var startedActivityCount = 0
    private val lock = Any()

    /**
     * Callbacks are registered once, on construction. applicationContext must be an Application,
     * or the cast throws.
     */
    init {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

            override fun onActivityStarted(activity: Activity) {
                synchronized(lock) {
                    startedActivityCount += 1
                }
            }

            override fun onActivityResumed(activity: Activity) {
                // Checked before the flag is cleared, so "resume" fires only on the first resume
                // after a stop.
                if (BIDConfiguration.isAppStopped) {
                    SdkEventHub.notifyStateChanged("resume")
                }
                BIDConfiguration.setAppIsStop(false)
                SdkEventHub.notifyActivityResumed(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                SdkEventHub.notifyActivityPaused(activity)
            }

            override fun onActivityStopped(activity: Activity) {
                synchronized(lock) {
                    // Keeps the count from going below zero when a stop arrives without a counted
                    // start.
                    if (startedActivityCount > 0) {
                        startedActivityCount -= 1
                    }
                    if (startedActivityCount == 0) {
                        BIDConfiguration.setAppIsStop(true)
                        SdkEventHub.notifyStateChanged("stop")
                    }
                }
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) {
                SdkEventHub.notifyActivityDestroyed(activity)
            }
        })
    }
}
