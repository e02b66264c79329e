package com.dravibex.android.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import com.dravibex.android.R

/**
 * Home-screen widget that shows the bitmap produced by [EncoreWidgetRenderer], rendered on a
 * background thread, or an empty-state view when nothing could be rendered.
 */
class DraviBexWidgetProvider : AppWidgetProvider() {

    /**
     * super runs first so the standard widget broadcasts still reach onUpdate and the other
     * callbacks.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action == ACTION_RELOAD) {
            reloadAll(context)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) {
            val options = appWidgetManager.getAppWidgetOptions(widgetId)
            // Falls back to 110 dp when the host reports no size.
            val minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110)
            val minHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)
            // dp to px. For example, 110 dp at density 2.75 gives 302 px. coerceAtLeast(1) keeps
            // the render size positive.
            val widthPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                minWidthDp.toFloat(),
                context.resources.displayMetrics
            ).toInt().coerceAtLeast(1)
            val heightPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                minHeightDp.toFloat(),
                context.resources.displayMetrics
            ).toInt().coerceAtLeast(1)

            updateOne(context, appWidgetManager, widgetId, widthPx, heightPx)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize re-renders at the new size.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    private fun updateOne(
        context: Context,
        appWidgetManager: AppWidgetManager,
        widgetId: Int,
        widthPx: Int,
        heightPx: Int
    ) {
        // Show the empty/placeholder state immediately, then replace it with the rendered
        // bitmap once rendering completes.
        val placeholderViews = RemoteViews(context.packageName, R.layout.encore_map_widget).apply {
            setViewVisibility(R.id.encore_widget_image, View.GONE)
            setViewVisibility(R.id.encore_widget_empty, View.VISIBLE)
            setOnClickPendingIntent(R.id.encore_widget_empty, launchAppIntent(context))
        }
        appWidgetManager.updateAppWidget(widgetId, placeholderViews)

        // Each call starts its own thread for this widget. Only the newest render updates it, so an
        // older one at a stale size that finishes last is dropped.
        val render = synchronized(latestRender) { latestRender.merge(widgetId, 1, Int::plus)!! }
        Thread(
            {
                val family = EncoreWidgetRenderer.Family(
                    widthPx,
                    heightPx,
                    context.resources.displayMetrics.density
                )
                val bitmap = EncoreWidgetRenderer.render(context, family)
                val views = RemoteViews(context.packageName, R.layout.encore_map_widget)
                if (bitmap != null) {
                    views.setImageViewBitmap(R.id.encore_widget_image, bitmap)
                    views.setViewVisibility(R.id.encore_widget_image, View.VISIBLE)
                    views.setViewVisibility(R.id.encore_widget_empty, View.GONE)
                } else {
                    views.setViewVisibility(R.id.encore_widget_image, View.GONE)
                    views.setViewVisibility(R.id.encore_widget_empty, View.VISIBLE)
                }
                // Both views get the tap intent because either one may be the visible one.
                views.setOnClickPendingIntent(R.id.encore_widget_image, launchAppIntent(context))
                views.setOnClickPendingIntent(R.id.encore_widget_empty, launchAppIntent(context))
                synchronized(latestRender) { if (latestRender[widgetId] == render) appWidgetManager.updateAppWidget(widgetId, views) }
            },
            "EncoreWidgetRender-$widgetId"
        ).start()
    }

    /** Tapping the widget always opens the host app; no deep link is wired in. */
    private fun launchAppIntent(context: Context): PendingIntent {
        // When there is no launcher intent, ACTION_MAIN is restricted to this package.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN).setPackage(context.packageName)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every widget share one PendingIntent. API
        // 31 and later require a mutability flag.
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    companion object {
        /** Broadcast action for app-side code to force an immediate widget re-render. */
        const val ACTION_RELOAD = "com.dravibex.android.widget.ACTION_RELOAD"

        /** The number of each widget's newest render; a broadcast gets a new provider instance. */
        private val latestRender = HashMap<Int, Int>()

        /**
         * Re-renders every placed instance of this widget.
         */
        fun reloadAll(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, DraviBexWidgetProvider::class.java)
            val ids = appWidgetManager.getAppWidgetIds(componentName)
            // No placed instances means there is nothing to update.
            if (ids.isEmpty()) return
            // A fresh provider instance is used only to reach onUpdate, which reads no instance
            // state.
            DraviBexWidgetProvider().onUpdate(context, appWidgetManager, ids)
        }
    }
}
