/*
 * Declares one app-widget provider per widget kind, and each passes its WidgetUpdater draw
 * function to UpdatingWidgetProvider, which calls it once for every id in an update. The main
 * provider also catches the mark-taken broadcast itself and appends the dose to a JSON array in
 * shared preferences, which the app's UI later reads through the widget channel.
 */
package com.medvault.mobile

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent

import org.json.JSONArray
import org.json.JSONObject

import widget.WidgetUpdater

/** Draws each placed widget with its WidgetUpdater method when the host asks for an update. */
open class UpdatingWidgetProvider(
    private val draw: (Context, AppWidgetManager, Int) -> Unit
) : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The host can pass several placed widgets of one kind in a single update, and each is
        // drawn on its own.
        for (id in appWidgetIds) draw(context, appWidgetManager, id)
    }
}

/** The main widget; its "✓ Taken" buttons queue a dose for the app's UI (consumePendingDoses). */
class MedVaultWidgetProvider : UpdatingWidgetProvider(WidgetUpdater::updateMainWidget) {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_MARK_DOSE_TAKEN) {
            val prefs = context.getSharedPreferences("medvault_widget_prefs", Context.MODE_PRIVATE)
            // With no queue stored yet, parsing starts from an empty array, so the first tap gives
            // a one-element array. A missing member or med extra is stored as an empty string.
            val queue = JSONArray(prefs.getString("pending_doses", null) ?: "[]")
            queue.put(
                JSONObject()
                    .put("memberId", intent.getStringExtra("extra_member_id") ?: "")
                    .put("medId", intent.getStringExtra("extra_med_id") ?: "")
                    .put("takenAt", System.currentTimeMillis())
            )
            // Writing the whole array back keeps earlier taps, so two taps before the UI reads
            // give two entries.
            prefs.edit().putString("pending_doses", queue.toString()).apply()
            // Returning here skips AppWidgetProvider's own dispatch, so this action never causes a
            // redraw.
            return
        }
        super.onReceive(context, intent)
    }

    companion object {
        const val ACTION_MARK_DOSE_TAKEN = "com.medvault.mobile.ACTION_MARK_DOSE_TAKEN"
    }
}

class MedVaultSosWidgetProvider : UpdatingWidgetProvider(WidgetUpdater::updateSosWidget)

class MedVaultCompactWidgetProvider : UpdatingWidgetProvider(WidgetUpdater::updateCompactWidget)

class MedVaultRefillWidgetProvider : UpdatingWidgetProvider(WidgetUpdater::updateRefillWidget)

class MedVaultNextVisitWidgetProvider : UpdatingWidgetProvider(WidgetUpdater::updateNextVisitWidget)

class MedVaultFamilyWidgetProvider : UpdatingWidgetProvider(WidgetUpdater::updateFamilyWidget)

class MedVaultSpendingWidgetProvider : UpdatingWidgetProvider(WidgetUpdater::updateSpendingWidget)

class MedVaultQuickCaptureWidgetProvider : UpdatingWidgetProvider(WidgetUpdater::updateQuickCaptureWidget)
