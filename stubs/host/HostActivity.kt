// Stand-in for the engine activity that hosts the app's screens: a plain open Activity.
package host

import android.app.Activity

open class HostActivity : Activity()
