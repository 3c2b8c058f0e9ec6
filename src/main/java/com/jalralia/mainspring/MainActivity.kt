/*
 * Starts the app's host activity. On Android 12 and later, the system splash screen view is
 * removed as soon as its exit animation starts, and this listener is registered before the host's
 * onCreate runs.
 */
package com.jalralia.mainspring

import android.os.Build
import android.os.Bundle
import host.HostActivity

class MainActivity: HostActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            splashScreen.setOnExitAnimationListener { splashScreenView ->
                splashScreenView.remove()
            }
        }

        super.onCreate(savedInstanceState)
    }
}
