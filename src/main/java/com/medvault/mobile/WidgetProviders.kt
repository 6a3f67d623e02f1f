package com.medvault.mobile

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent

import org.json.JSONArray
import org.json.JSONObject

import widget.WidgetUpdater

/** The main widget; its "✓ Taken" buttons queue a dose for the app's UI (consumePendingDoses). */
class MedVaultWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) WidgetUpdater.updateMainWidget(context, appWidgetManager, id)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_MARK_DOSE_TAKEN) {
            val prefs = context.getSharedPreferences("medvault_widget_prefs", Context.MODE_PRIVATE)
            val queue = JSONArray(prefs.getString("pending_doses", null) ?: "[]")
            queue.put(
                JSONObject()
                    .put("memberId", intent.getStringExtra("extra_member_id") ?: "")
                    .put("medId", intent.getStringExtra("extra_med_id") ?: "")
                    .put("takenAt", System.currentTimeMillis())
            )
            prefs.edit().putString("pending_doses", queue.toString()).apply()
            return
        }
        super.onReceive(context, intent)
    }

    companion object {
        const val ACTION_MARK_DOSE_TAKEN = "com.medvault.mobile.ACTION_MARK_DOSE_TAKEN"
    }
}

class MedVaultSosWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) WidgetUpdater.updateSosWidget(context, appWidgetManager, id)
    }
}

class MedVaultCompactWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) WidgetUpdater.updateCompactWidget(context, appWidgetManager, id)
    }
}

class MedVaultRefillWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) WidgetUpdater.updateRefillWidget(context, appWidgetManager, id)
    }
}

class MedVaultNextVisitWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) WidgetUpdater.updateNextVisitWidget(context, appWidgetManager, id)
    }
}

class MedVaultFamilyWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) WidgetUpdater.updateFamilyWidget(context, appWidgetManager, id)
    }
}

class MedVaultSpendingWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) WidgetUpdater.updateSpendingWidget(context, appWidgetManager, id)
    }
}

class MedVaultQuickCaptureWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) WidgetUpdater.updateQuickCaptureWidget(context, appWidgetManager, id)
    }
}
