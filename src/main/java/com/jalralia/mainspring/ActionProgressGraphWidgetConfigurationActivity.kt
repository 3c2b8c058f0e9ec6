/*
 * Lets the user choose which action a newly placed action-progress widget shows. The screen lists
 * names taken from the widget data's "actions_list" JSON object of id-to-name pairs. A tap saves
 * that id in private preferences under "appwidget" plus the widget id, redraws the widget through
 * the provider, and returns RESULT_OK. The companion's helpers are the shared store: the provider
 * reads the id while drawing and clears it when the widget is deleted.
 */
package com.jalralia.mainspring

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import es.antonborri.home_widget.HomeWidgetPlugin
import org.json.JSONArray
import org.json.JSONObject

class ActionProgressGraphWidgetConfigurationActivity : Activity() {
    private var widgetId = 0

    companion object {
        private val prefsName = "AppWidget"
        private val keyPrefix = "appwidget"

        fun saveActionId(context: Context, widgetId: Int, actionId: Int) {
            val editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
            editor.putInt(keyPrefix + widgetId, actionId)
            editor.apply()
        }

        fun getActionId(context: Context, widgetId: Int): Int {
            val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            // Returns -1 when no id was saved for this widget; the provider treats -1 as no
            // selection.
            return prefs.getInt(keyPrefix + widgetId, -1)
        }

        fun clearWidgetId(context: Context, widgetId: Int) {
            val editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
            editor.remove(keyPrefix + widgetId)
            editor.apply()
        }
    }

    // Define a function that converts a JSONObject to a Map<String, Any?>
    private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith {
        when (val value = get(it)) {
            is JSONArray -> {
                // Indexes become string keys, e.g. [a, b] becomes {"0": a, "1": b}, and only the
                // values are kept as a list.
                val map = (0 until value.length()).associate { Pair(it.toString(), value.get(it)) }
                JSONObject(map).toMap().values.toList()
            }
            is JSONObject -> value.toMap()
            // The JSON null sentinel becomes a Kotlin null, so the map never holds
            // JSONObject.NULL.
            JSONObject.NULL -> null
            else -> value
        }
    }

    private fun updateWidgetAndFinish(context: Context, selectedActionId: Int) {
        saveActionId(context, widgetId, selectedActionId)

        val appWidgetManager = AppWidgetManager.getInstance(this)
        // Draws the widget now with the id that was just saved, so it does not wait for a later
        // update.
        ActionProgressGraphWidgetProvider.updateWidget(this, appWidgetManager, widgetId, HomeWidgetPlugin.getData(applicationContext))

        val resultIntent = Intent().apply { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId) }
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A canceled result is set first, so leaving without a choice tells the host not to keep
        // the widget.
        setResult(RESULT_CANCELED)
        setContentView(R.layout.activity_config_agp_widget)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val actionsList = findViewById<ListView>(R.id.actionsList)
        val actionsListData = JSONObject(HomeWidgetPlugin.getData(applicationContext).getString("actions_list", "{}")).toMap()
        // Both arrays come from the same LinkedHashMap built by associateWith, so index i of the
        // names matches index i of the ids.
        val actionsNames = actionsListData.values.toTypedArray()
        val actionsIds = actionsListData.keys.toTypedArray()

        actionsList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, actionsNames)
        actionsList.setOnItemClickListener { _, _, position, _ ->
            val selectedActionId = Integer.parseInt(actionsIds[position])
            updateWidgetAndFinish(applicationContext, selectedActionId)
        }

        // The click listener reads this field only after a tap, and by then it has been set here.
        widgetId = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
        }
    }
}
