// Stand-in for the pending intent that a widget tap fires: starts an activity with a uri as its data.
package widgetintent

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

object ActivityPendingIntent {
    fun create(context: Context, activityClass: Class<out Activity>, uri: Uri): PendingIntent =
        PendingIntent.getActivity(context, 0, Intent(context, activityClass).setData(uri),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
}
