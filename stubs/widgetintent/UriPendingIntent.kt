// Stand-in for the pending intent that a widget button fires: broadcasts a uri to the app's own package.
package widgetintent

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

object UriPendingIntent {
    fun create(context: Context, uri: Uri): PendingIntent =
        PendingIntent.getBroadcast(context, 0, Intent().setData(uri).setPackage(context.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
}
