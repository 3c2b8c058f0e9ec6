/*
 * Robolectric tests that drive the action-progress graph widget from the outside. Each test writes
 * widget data into the preferences returned by HomeWidgetPlugin.getData, stores an action id with
 * Config.saveActionId and sends an update broadcast, then reads the rendered views through the
 * shadow AppWidgetManager. JUnit builds a new instance for each test, so every test gets its own
 * freshly created widget id.
 */
package com.jalralia.mainspring

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.jalralia.mainspring.ActionProgressGraphWidgetConfigurationActivity as Config
import es.antonborri.home_widget.HomeWidgetPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val data = HomeWidgetPlugin.getData(app)
    /**
     * The shadow manager creates the widget and turns its RemoteViews into real views that the
     * tests can search.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private val id = widgets.createWidget(ActionProgressGraphWidgetProvider::class.java, R.layout.agp_widget)

    private fun broadcast(action: String) {
        // Both extras are set because AppWidgetProvider reads the id array for
        // ACTION_APPWIDGET_UPDATE but the single id for ACTION_APPWIDGET_DELETED.
        app.sendBroadcast(Intent(action).setClass(app, ActionProgressGraphWidgetProvider::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // The broadcast is only delivered once the main looper runs, so the provider has finished
        // redrawing before any view is read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The action id is saved first so that the update which follows renders that action.
     */
    private fun show(actionId: Int) = Config.saveActionId(app, id, actionId).also { broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE) }

    private fun view(viewId: Int) = widgets.getViewFor(id).findViewById<View>(viewId)

    /**
     * Booleans come back in the order of the ids passed in, and GONE and INVISIBLE both count as
     * false.
     */
    private fun shown(vararg viewIds: Int) = viewIds.map { view(it).visibility == View.VISIBLE }

    /**
     * Writes a real 4x4 PNG, so the path stored in the preferences points to a file the provider
     * can decode.
     */
    private fun image(name: String) = File(app.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.path

    /**
     * Both the premium flag and the action name are needed for the main container to show, and
     * commit writes them before the next broadcast.
     */
    private fun premiumRun7() = data.edit().putBoolean("has_premium", true).putString("action_name-7", "Run").commit()

    @Test
    fun opensApp() {
        assertTrue(!Robolectric.buildActivity(MainActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun configuresWidget() {
        premiumRun7()
        // Position 1 of the list must be "Run", the entry that maps to action id 7 in this JSON.
        data.edit().putString("actions_list", """{"12":"Read","7":"Run"}""").commit()
        val intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val activity = Robolectric.buildActivity(Config::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(R.id.actionsList)
        assertEquals(listOf("Read", "Run"), (0 until list.count).map { list.adapter.getItem(it) })

        // Tapping "Run" stores 7 for this widget, redraws it, and returns RESULT_OK with the
        // widget id before finishing.
        list.performItemClick(null, 1, 1)
        assertEquals(7, Config.getActionId(app, id))
        assertEquals("Run", (view(R.id.agpWidgetActionName) as TextView).text.toString())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(activity.isFinishing)

        // If the intent has no widget id, the activity cancels and finishes.
        val withoutId = Robolectric.buildActivity(Config::class.java).setup().get()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(withoutId).resultCode)
        assertTrue(withoutId.isFinishing)
    }

    @Test
    fun showsWidget() {
        // The expected boolean lists below index into this order: upgrade, select, container,
        // done.
        val branchViews = intArrayOf(R.id.agpWidgetUpgradeMessage, R.id.agpWidgetSelectMessage, R.id.agpWidgetContainer, R.id.agpWidgetDoneContainer)
        data.edit().putString("action_name-7", "Run").commit()
        // A name without the premium flag still gives the upgrade message.
        show(7)
        assertEquals(listOf(true, false, false, false), shown(*branchViews))
        premiumRun7()
        // With premium on, action 12 has no stored name, so the select message shows.
        show(12)
        assertEquals(listOf(false, true, false, false), shown(*branchViews))
        data.edit().putBoolean("has_premium", false).commit()
        // Turning premium off shows upgrade again even for a nameless action, so the premium check
        // comes before the name check.
        show(12)
        assertEquals(listOf(true, false, false, false), shown(*branchViews))
        premiumRun7()

        data.edit().putString("action_icon-7", image("icon.png")).putString("action_grid_item_chart-7", image("chart.png")).commit()
        show(7)
        assertEquals("Run", (view(R.id.agpWidgetActionName) as TextView).text.toString())
        assertEquals(listOf(false, false, true, true, true, true), shown(R.id.agpWidgetUpgradeMessage, R.id.agpWidgetSelectMessage, R.id.agpWidgetContainer, R.id.agpWidgetActionIcon, R.id.agpWidgetActionChart, R.id.agpWidgetDoneContainer))
        // Without the image paths, the icon and chart views are hidden.
        data.edit().remove("action_icon-7").remove("action_grid_item_chart-7").commit()
        show(7)
        assertEquals(listOf(false, false), shown(R.id.agpWidgetActionIcon, R.id.agpWidgetActionChart))
    }

    @Test
    fun tapOpensApp() {
        show(7)
        // The tap on the root view opens the app with the action id in the uri, and it does so
        // even without the premium flag.
        widgets.getViewFor(id).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals("mainspring://widgetclick?id=7", started.dataString)
    }

    @Test
    fun tapDoneBroadcastsToApp() {
        premiumRun7()
        show(7)
        view(R.id.agpWidgetDoneButton).performClick()
        val sent = shadowOf(app).broadcastIntents.last()
        assertEquals("mainspring://doneclicked?id=7", sent.dataString)
        // The done button's broadcast is limited to the app's own package.
        assertEquals(app.packageName, sent.`package`)
    }

    @Test
    fun removeForgetsAction() {
        Config.saveActionId(app, id, 7)
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED)
        // Once the widget is deleted, getActionId returns -1 for it.
        assertEquals(-1, Config.getActionId(app, id))
    }
}
