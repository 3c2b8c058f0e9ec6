/*
 * Draws the action-progress home-screen widget. The widget can show one of three states. With no
 * "has_premium" flag it shows an upgrade message. With no stored name for the chosen action it
 * shows a select message. Otherwise it shows the name, an optional icon and chart, and a done
 * button. The action id comes from the configuration activity's stored mapping, and deleting a
 * widget removes that mapping.
 */
package com.jalralia.mainspring

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import es.antonborri.home_widget.HomeWidgetProvider
import widgetintent.ActivityPendingIntent
import widgetintent.UriPendingIntent

class ActionProgressGraphWidgetProvider : HomeWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences) {
        // Each widget may have chosen a different action, so each one is redrawn separately.
        for (widgetId in appWidgetIds) updateWidget(context, appWidgetManager, widgetId, widgetData)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Removes each deleted widget's stored action id so the preferences do not keep ids for
        // widgets that no longer exist.
        for (widgetId in appWidgetIds) ActionProgressGraphWidgetConfigurationActivity.clearWidgetId(context, widgetId)
    }

    companion object {
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, widgetId: Int, widgetData: SharedPreferences) {
            val views = RemoteViews(context.packageName, R.layout.agp_widget).apply {
                // An unset id becomes null, which string templates render as "null". The URIs then
                // carry "id=null" and the lookup key becomes "action_name-null".
                val actionId = ActionProgressGraphWidgetConfigurationActivity.getActionId(context, widgetId).takeIf { it != -1 }

                // This is set before the state checks, so tapping the container opens MainActivity
                // in every state, including the upgrade and select states.
                val pendingIntent = ActivityPendingIntent.create(context, MainActivity::class.java, Uri.parse("mainspring://widgetclick?id=$actionId"))
                this.setOnClickPendingIntent(R.id.agpWidgetActionContainer, pendingIntent)

                val isPremiumEnabled = widgetData.getBoolean("has_premium", false)
                if (!isPremiumEnabled) {
                    this.setViewVisibility(R.id.agpWidgetUpgradeMessage, View.VISIBLE)
                    this.setViewVisibility(R.id.agpWidgetSelectMessage, View.GONE)
                    this.setViewVisibility(R.id.agpWidgetContainer, View.GONE)
                    this.setViewVisibility(R.id.agpWidgetDoneContainer, View.GONE)
                    this.setViewVisibility(R.id.agpWidgetActionChart, View.GONE)
                    // Leaves only the apply block, so updateAppWidget still runs with these
                    // visibilities.
                    return@apply
                }

                // Whether the action exists depends only on its name key. The icon and chart keys
                // are optional.
                val isActionAvailable = widgetData.getString("action_name-$actionId", null) != null
                this.setViewVisibility(R.id.agpWidgetUpgradeMessage, View.GONE)
                if (!isActionAvailable) {
                    this.setViewVisibility(R.id.agpWidgetSelectMessage, View.VISIBLE)
                    this.setViewVisibility(R.id.agpWidgetContainer, View.GONE)
                    this.setViewVisibility(R.id.agpWidgetDoneContainer, View.GONE)
                    this.setViewVisibility(R.id.agpWidgetActionChart, View.GONE)
                    return@apply
                }

                this.setViewVisibility(R.id.agpWidgetSelectMessage, View.GONE)
                this.setViewVisibility(R.id.agpWidgetContainer, View.VISIBLE)
                // The "" default cannot be used here, because the name was checked to be non-null
                // above.
                this.setTextViewText(R.id.agpWidgetActionName, widgetData.getString("action_name-$actionId", ""))

                //set item icon
                val actionIcon = widgetData.getString("action_icon-$actionId", null)
                // The stored value is a file path. The bitmap is decoded from that file and set
                // only when the key exists.
                actionIcon?.also { this.setImageViewBitmap(R.id.agpWidgetActionIcon, BitmapFactory.decodeFile(it)) }
                this.setViewVisibility(R.id.agpWidgetActionIcon, if (actionIcon != null) View.VISIBLE else View.GONE)

                //set item chart
                val actionChart = widgetData.getString("action_grid_item_chart-$actionId", null)
                actionChart?.also { this.setImageViewBitmap(R.id.agpWidgetActionChart, BitmapFactory.decodeFile(it)) }
                // With no chart path, the chart view is hidden rather than keeping an earlier
                // bitmap.
                this.setViewVisibility(R.id.agpWidgetActionChart, if (actionChart != null) View.VISIBLE else View.GONE)

                this.setViewVisibility(R.id.agpWidgetDoneContainer, View.VISIBLE)

                val donePendingIntent = UriPendingIntent.create(context, Uri.parse("mainspring://doneclicked?id=$actionId"))
                this.setOnClickPendingIntent(R.id.agpWidgetDoneButton, donePendingIntent)
            }
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }
}
