/*
 * Turns one JSON payload, read from shared preferences, into the contents of the app's home-screen
 * widgets. Each update method loads the payload and builds a RemoteViews for its own layout. It
 * then applies the privacy mode ("hidden", "private", or any other value, which shows more detail)
 * and pushes the result through AppWidgetManager. updateAllWidgets runs these methods over every
 * placed instance of each provider. The bitmap helpers draw rings, avatars and bar charts onto
 * bitmaps that are set into image views, and getRoutePendingIntent gives each tap target an intent
 * that opens the main activity at a named route.
 */
package widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RemoteViews;

import com.medvault.mobile.MainActivity;
import com.medvault.mobile.MedVaultCompactWidgetProvider;
import com.medvault.mobile.MedVaultFamilyWidgetProvider;
import com.medvault.mobile.MedVaultNextVisitWidgetProvider;
import com.medvault.mobile.MedVaultQuickCaptureWidgetProvider;
import com.medvault.mobile.MedVaultRefillWidgetProvider;
import com.medvault.mobile.MedVaultSosWidgetProvider;
import com.medvault.mobile.MedVaultSpendingWidgetProvider;
import com.medvault.mobile.MedVaultWidgetProvider;

import java.io.File;

import org.json.JSONObject;

object WidgetUpdater {
    /**
     * Always returns a usable object. A missing key, a blank string or text that fails to parse
     * all give an empty JSONObject, so every opt* lookup in the update methods falls back to its
     * default: privacyMode reads as "private" and totalMeds as 0. The preferences name and key are
     * fixed here, so whatever stores the payload must use exactly these.
     */
    @JvmStatic
    fun loadPayload(context: Context): JSONObject {
        val prefs = context.getSharedPreferences("medvault_widget_prefs", Context.MODE_PRIVATE)
        val jsonString = prefs.getString("payloadJson", null)
        if (jsonString.isNullOrBlank()) return JSONObject()
        return try {
            JSONObject(jsonString)
        } catch (e: Exception) {
            JSONObject()
        }
    }

    /**
     * Draws a 140-pixel round badge with one centred white letter. The background circle has
     * radius 70 and the second filled circle has radius 65.5, so bgHex shows only as a 4.5-pixel
     * outer band and textHex fills the disc behind the letter. Both hex strings go straight to
     * Color.parseColor, which throws IllegalArgumentException on a string it can't parse; the
     * callers here pass literals.
     */
    @JvmStatic
    fun createAvatarBitmap(fullName: String, bgHex: String, textHex: String): Bitmap {
        val size = 140
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val radius = size / 2f

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor(bgHex)
            style = Paint.Style.FILL
        }
        canvas.drawCircle(radius, radius, radius, bgPaint)

        val discPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor(textHex)
            style = Paint.Style.FILL
        }
        canvas.drawCircle(radius, radius, radius - 4.5f, discPaint)

        // The name is trimmed before its first character is uppercased, so "  maria" gives "M". An
        // empty or all-space name falls back to the fixed letter.
        val initial = fullName.trim().take(1).uppercase().ifEmpty { "K" }
        val txtPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 56f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }

        // Text is positioned by its baseline, not its centre. Dropping the baseline 19 pixels
        // below the middle (y = 89) makes the 56-pixel bold glyph sit roughly centred in the
        // circle.
        canvas.drawText(initial, radius, radius + 19f, txtPaint)

        return bmp
    }

    /**
     * Draws the 156-pixel progress ring for the main widget: a full track, then an arc from the
     * top, clockwise, covering taken/total of the circle, with the count and "today" in the
     * middle. For example, taken 3 of total 4 gives 0.75 × 360 = 270 degrees, and taken 5 of total
     * 4 is clamped to a full 360. With total 0 the sweep stays 0, there is no division, and no arc
     * is drawn. When isLocked is set, the arc and numbers give way to a lock glyph.
     */
    @JvmStatic
    fun createRingBitmap(taken: Int, total: Int, isLocked: Boolean): Bitmap {
        val size = 156
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        val strokeWidth = 14f
        // The bounds are inset by the stroke width so the 14-pixel stroke stays inside the bitmap.
        // The stroke straddles its path by 7 pixels on each side; the path runs 64 pixels from the
        // centre, so the outer edge reaches 71 of the 78 available.
        val bounds = RectF(
            strokeWidth,
            strokeWidth,
            size - strokeWidth,
            size - strokeWidth
        )

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#24FFFFFF")
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
        }
        canvas.drawArc(bounds, 0f, 360f, false, bgPaint)

        val sweep = if (total > 0) {
            val fraction = taken.toFloat() / total.toFloat()
            (fraction * 360f).coerceIn(0f, 360f)
        } else {
            0f
        }

        // No coloured arc is drawn when the ring is locked or when nothing has been taken, so the
        // track alone shows as an empty ring.
        if (!isLocked && sweep > 0f) {
            val primPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#7EEAD6")
                style = Paint.Style.STROKE
                this.strokeWidth = strokeWidth
                strokeCap = Paint.Cap.ROUND
            }
            // Canvas angles run clockwise from 3 o'clock, so a start of -90 degrees puts the arc's
            // start at the top of the circle.
            canvas.drawArc(bounds, -90f, sweep, false, primPaint)
        }

        val countPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            // The same paint serves the lock glyph and the count, with a slightly smaller size for
            // the glyph.
            textSize = if (isLocked) 34f else 38f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }

        val lblPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#B0FFFFFF")
            textSize = 20f
            textAlign = Paint.Align.CENTER
        }

        val cx = size / 2f
        val cy = size / 2f

        if (isLocked) {
            canvas.drawText("🔒", cx, cy + 12f, countPaint)
        } else {
            // The raw values are printed, so "5/4" can appear even though the arc itself is
            // clamped to a full circle.
            val statsStr = "$taken/$total"
            canvas.drawText(statsStr, cx, cy + 4f, countPaint)
            canvas.drawText("today", cx, cy + 27f, lblPaint)
        }

        return bmp
    }

    /**
     * Draws a 360×96 chart with one rounded bar per point, each value taken as a percentage of the
     * bitmap height. An empty list draws five placeholder bars. The bars share the width left
     * after the 14-pixel gaps: with five bars that is (360 − 4 × 14) / 5 = 60.8 pixels each,
     * starting at x = 0, 74.8, 149.6 and so on. The last bar always uses the second paint, setting
     * it apart from the others.
     */
    @JvmStatic
    fun createBarChartBitmap(points: List<Int>): Bitmap {
        val w = 360
        val h = 96
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        val count = if (points.isEmpty()) 5 else points.size
        val gap = 14f
        val totalGaps = (count - 1) * gap
        val barWidth = (w - totalGaps) / count

        val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#CDEFE6")
        }
        val activePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#006D5B")
        }

        for (i in 0 until count) {
            // getOrNull returns null only when the list is empty, since count otherwise equals its
            // size. So the 20 percent default applies only to the five placeholder bars.
            val percentage = points.getOrNull(i) ?: 20
            // Values are clamped to 12..100 before scaling and the height has a floor of 14
            // pixels, so every bar stays visible. For example, 50 gives 48 pixels; 5 becomes 12,
            // then 11.52, then 14; and 250 becomes the full 96.
            val scaledH = ((percentage.coerceIn(12, 100) / 100f) * h).coerceAtLeast(14f)
            val left = i * (barWidth + gap)
            // Bars grow up from the bottom edge: each top is h − scaledH and each bottom is the
            // full height.
            val rect = RectF(left, h - scaledH, left + barWidth, h.toFloat())

            val currentPaint = if (i == count - 1) activePaint else basePaint
            canvas.drawRoundRect(rect, 10f, 10f, currentPaint)
        }

        return bmp
    }

    /**
     * Builds the tap action that opens the main activity, carrying the route in both the action
     * string and the "widget_route" extra. Android treats two PendingIntents as the same when
     * their intents match on action, component, data and categories and their request codes are
     * equal; extras are ignored. With FLAG_UPDATE_CURRENT a match would overwrite the earlier
     * intent, so each caller passes its own request code. FLAG_IMMUTABLE keeps the host from
     * filling in the intent, and recent Android versions require a mutability flag.
     */
    @JvmStatic
    fun getRoutePendingIntent(requestCode: Int, context: Context, route: String): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = "com.medvault.mobile.ROUTE_$route"
            // NEW_TASK allows the activity to start from a non-activity context. CLEAR_TOP closes
            // any activities stacked above an existing instance of the main activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("widget_route", route)
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Fills one medication row from a "meds" entry and wires up its button. Missing fields fall
     * back to "Medication", "Daily" and not taken. In "private" mode the name becomes a generic
     * label, but the schedule text still shows. A taken dose gets a "Done" button that opens the
     * medications route. An untaken dose gets a "Taken" button that sends a broadcast to the main
     * widget provider, carrying the member and medication ids. reqCode must differ between rows.
     */
    @JvmStatic
    fun bindMedicationRow(context: Context, views: RemoteViews, med: JSONObject, memId: String, privacyMode: String, rowId: Int, nameId: Int, statusId: Int, btnId: Int, reqCode: Int) {
        val medId = med.optString("id", "")
        val originalName = med.optString("name", "Medication")
        val schedule = med.optString("schedule", "Daily")
        val isTaken = med.optBoolean("taken", false)

        // Row and button visibility are set here explicitly rather than left to the layout's
        // defaults.
        views.setViewVisibility(rowId, View.VISIBLE)
        views.setViewVisibility(btnId, View.VISIBLE)

        val displayedName = if (privacyMode == "private") {
            "Scheduled Medication"
        } else {
            originalName
        }

        views.setTextViewText(nameId, displayedName)

        val meta = if (isTaken) {
            "$schedule • logged today"
        } else {
            "$schedule • tap ✓ Taken"
        }
        views.setTextViewText(statusId, meta)

        if (isTaken) {
            views.setTextViewText(btnId, "✓ Done")
            views.setTextColor(btnId, Color.parseColor("#7EEAD6"))
            views.setInt(btnId, "setBackgroundResource", com.medvault.mobile.R.drawable.widget_pill_done)
            views.setOnClickPendingIntent(btnId, getRoutePendingIntent(reqCode, context, "medications"))
        } else {
            views.setTextViewText(btnId, "✓ Taken")
            views.setTextColor(btnId, Color.parseColor("#071921"))
            views.setInt(btnId, "setBackgroundResource", com.medvault.mobile.R.drawable.widget_pill_mint)

            val actionIntent = Intent(context, MedVaultWidgetProvider::class.java).apply {
                action = "com.medvault.mobile.ACTION_MARK_DOSE_TAKEN"
                putExtra("extra_member_id", memId)
                putExtra("extra_med_id", medId)
            }
            // Both rows broadcast the same action and differ only in their extras, which don't
            // count when Android matches PendingIntents. The caller's distinct reqCode (111 or
            // 112) is what stops row 2's intent from replacing row 1's ids.
            val checkPi = PendingIntent.getBroadcast(
                context,
                reqCode,
                actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(btnId, checkPi)
        }
    }

    /**
     * Renders the main widget: ring, title, summary line, status line, optional avatar, and up to
     * two medication rows from the first two "meds" entries. "hidden" returns early with a locked
     * ring and generic text. "private" swaps the member name for a dose count and hides the names
     * in the rows. Only the exact value "full" shows the avatar and the next-reminder text. Any
     * other non-private value shows the member name and the real medication names.
     */
    @JvmStatic
    fun updateMainWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val obj = loadPayload(context)
        val privacyMode = obj.optString("privacyMode", "private")
        val memberId = obj.optString("memberId", "member_1")
        val memberName = obj.optString("memberName", "KinStash Vault")
        val takenToday = obj.optInt("takenToday", 0)
        val totalMeds = obj.optInt("totalMeds", 0)
        val nextReminder = obj.optString("nextReminder", "")

        val medsArray = obj.optJSONArray("meds")

        val views = RemoteViews(context.packageName, com.medvault.mobile.R.layout.medvault_widget)
        // The root tap is bound before the hidden branch, so a locked widget still opens the app.
        views.setOnClickPendingIntent(com.medvault.mobile.R.id.widget_root, getRoutePendingIntent(101, context, "home"))

        if (privacyMode == "hidden") {
            views.setImageViewBitmap(com.medvault.mobile.R.id.widget_ring_img, createRingBitmap(0, 0, true))
            views.setTextViewText(com.medvault.mobile.R.id.widget_title, "KINSTASH • LOCKED")
            views.setTextViewText(com.medvault.mobile.R.id.widget_member_name, "Tap to unlock vault")
            views.setTextViewText(com.medvault.mobile.R.id.widget_meds_status, "Widget Privacy is set to Hidden")

            // The avatar and both rows are hidden so the locked state shows only the ring and the
            // three texts.
            views.setViewVisibility(com.medvault.mobile.R.id.widget_avatar, View.GONE)
            views.setViewVisibility(com.medvault.mobile.R.id.widget_med_row_1, View.GONE)
            views.setViewVisibility(com.medvault.mobile.R.id.widget_med_row_2, View.GONE)

            appWidgetManager.updateAppWidget(appWidgetId, views)
            return
        }

        views.setImageViewBitmap(com.medvault.mobile.R.id.widget_ring_img, createRingBitmap(takenToday, totalMeds, false))
        views.setTextViewText(
            com.medvault.mobile.R.id.widget_title,
            if (privacyMode == "private") "KINSTASH • PRIVATE" else "TODAY'S MEDS"
        )

        // Clamped at zero so that logging more doses than scheduled never shows a negative count.
        // For example, taken 5 of 3 gives 0, which then reads as everything logged.
        val outstanding = (totalMeds - takenToday).coerceAtLeast(0)
        views.setTextViewText(
            com.medvault.mobile.R.id.widget_member_name,
            if (privacyMode == "private") {
                // With 4 scheduled and 1 taken, outstanding is 3 and the text reads "3 doses due
                // today". With outstanding 1, the plural s is dropped.
                if (totalMeds == 0) {
                    "No active doses"
                } else if (outstanding == 0) {
                    "All doses logged ✓"
                } else {
                    "$outstanding dose${if (outstanding == 1) "" else "s"} due today"
                }
            } else {
                memberName
            }
        )

        // The first matching case wins, so an empty schedule or full adherence outranks the
        // reminder. With 2 of 4 taken and a reminder set, full mode shows "Next: …" and other
        // modes show "2 of 4 doses logged".
        val statusTxt = when {
            totalMeds == 0 -> "Tap to add prescriptions"
            outstanding == 0 -> "100% adherence today"
            nextReminder.isNotEmpty() && privacyMode == "full" -> "Next: $nextReminder"
            else -> "$takenToday of $totalMeds doses logged"
        }
        views.setTextViewText(com.medvault.mobile.R.id.widget_meds_status, statusTxt)

        if (privacyMode == "full") {
            views.setViewVisibility(com.medvault.mobile.R.id.widget_avatar, View.VISIBLE)
            // A saved avatar image in the files directory replaces the drawn initial. The elvis
            // applies to the whole if-expression, so a missing file or one decodeFile can't read
            // (it returns null) both fall through to the generated badge.
            val avatarFile = File(context.filesDir, "medvault_widget_avatar.png")
            val themedBmp = if (avatarFile.exists()) {
                try {
                    BitmapFactory.decodeFile(avatarFile.absolutePath)
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            } ?: createAvatarBitmap(memberName, "#7EEAD6", "#006D5B")
            views.setImageViewBitmap(com.medvault.mobile.R.id.widget_avatar, themedBmp)
        } else {
            views.setViewVisibility(com.medvault.mobile.R.id.widget_avatar, View.GONE)
        }

        // A null or empty "meds" array shows a placeholder in row 1 without its button, and row 2
        // is hidden.
        val medsCount = medsArray?.length() ?: 0
        if (medsCount == 0) {
            views.setViewVisibility(com.medvault.mobile.R.id.widget_med_row_1, View.VISIBLE)
            views.setTextViewText(com.medvault.mobile.R.id.widget_med_1_name, "No active medications")
            views.setTextViewText(com.medvault.mobile.R.id.widget_med_1_meta, "Tap to open KinStash")
            views.setViewVisibility(com.medvault.mobile.R.id.widget_med_1_btn, View.GONE)
            views.setViewVisibility(com.medvault.mobile.R.id.widget_med_row_2, View.GONE)
        } else {
            // The !! holds because medsCount is non-zero only when medsArray is non-null.
            val med0 = medsArray!!.getJSONObject(0)
            bindMedicationRow(
                context, views, med0, memberId, privacyMode,
                com.medvault.mobile.R.id.widget_med_row_1, com.medvault.mobile.R.id.widget_med_1_name,
                com.medvault.mobile.R.id.widget_med_1_meta, com.medvault.mobile.R.id.widget_med_1_btn,
                111
            )

            if (medsCount > 1) {
                val med1 = medsArray.getJSONObject(1)
                bindMedicationRow(
                    context, views, med1, memberId, privacyMode,
                    com.medvault.mobile.R.id.widget_med_row_2, com.medvault.mobile.R.id.widget_med_2_name,
                    com.medvault.mobile.R.id.widget_med_2_meta, com.medvault.mobile.R.id.widget_med_2_btn,
                    112
                )
            } else {
                views.setViewVisibility(com.medvault.mobile.R.id.widget_med_row_2, View.GONE)
            }
        }

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Renders the emergency card, whose root always opens the emergency route. "hidden" shows a
     * locked badge and generic lines and hides the avatar and details row. In every other mode the
     * avatar and blood type are shown, with fixed fallbacks when keys are absent. "private"
     * shortens the name, swaps the conditions for a prompt and reduces allergies to a summary
     * line. The emergency contact is shown as stored in both modes, and any non-private mode shows
     * every field verbatim.
     */
    @JvmStatic
    fun updateSosWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val obj = loadPayload(context)
        val privacyMode = obj.optString("privacyMode", "private")
        val memberName = obj.optString("memberName", "KinStash Profile")
        val bloodType = obj.optString("bloodType", "O+")
        val conditionsSummary = obj.optString("conditionsSummary", "Tap to open Paramedic QR ID")
        val allergiesSummary = obj.optString("allergiesSummary", "None recorded")
        val emergencyContact = obj.optString("emergencyContact", "Set ICE in profile")

        val views = RemoteViews(context.packageName, com.medvault.mobile.R.layout.medvault_widget_sos)
        views.setOnClickPendingIntent(com.medvault.mobile.R.id.widget_sos_root, getRoutePendingIntent(201, context, "emergency"))

        if (privacyMode == "hidden") {
            views.setTextViewText(com.medvault.mobile.R.id.widget_sos_badge, "Locked")
            views.setTextViewText(com.medvault.mobile.R.id.widget_sos_name, "KinStash Emergency ID")
            views.setTextViewText(com.medvault.mobile.R.id.widget_sos_conditions, "Tap to unlock Paramedic QR ID")
            views.setTextViewText(com.medvault.mobile.R.id.widget_sos_blood, "SOS")
            views.setViewVisibility(com.medvault.mobile.R.id.widget_sos_avatar, View.GONE)
            views.setViewVisibility(com.medvault.mobile.R.id.widget_sos_details_row, View.GONE)

            appWidgetManager.updateAppWidget(appWidgetId, views)
            return
        }

        views.setViewVisibility(com.medvault.mobile.R.id.widget_sos_details_row, View.VISIBLE)
        views.setViewVisibility(com.medvault.mobile.R.id.widget_sos_avatar, View.VISIBLE)

        // This reads the same avatar file as the main widget; only the fallback badge's colour
        // pair differs.
        val sosAvatarFile = File(context.filesDir, "medvault_widget_avatar.png")
        val avatarBmp = if (sosAvatarFile.exists()) {
            try {
                BitmapFactory.decodeFile(sosAvatarFile.absolutePath)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        } ?: createAvatarBitmap(memberName, "#FFFFFF", "#881337")
        views.setImageViewBitmap(com.medvault.mobile.R.id.widget_sos_avatar, avatarBmp)

        views.setTextViewText(com.medvault.mobile.R.id.widget_sos_blood, bloodType)

        if (privacyMode == "private") {
            // Shorten to first name plus last initial
            val miniParts = memberName.trim().split(Regex("\\s+"))
            val miniName = if (miniParts.size > 1) {
                "${miniParts[0]} ${miniParts.last().take(1)}."
            } else {
                memberName
            }
            views.setTextViewText(com.medvault.mobile.R.id.widget_sos_badge, "SOS only")
            views.setTextViewText(com.medvault.mobile.R.id.widget_sos_name, miniName)
            views.setTextViewText(com.medvault.mobile.R.id.widget_sos_conditions, "Tap to open offline QR ID")
            // Allergy text that starts with "No " in any case, such as "No known allergies",
            // becomes "None recorded". Anything else becomes a pointer to the QR ID, so the
            // allergy details are not printed on the card.
            views.setTextViewText(com.medvault.mobile.R.id.widget_sos_allergies, if (allergiesSummary.startsWith("No ", ignoreCase = true)) "None recorded" else "On file (tap QR)")
            views.setTextViewText(com.medvault.mobile.R.id.widget_sos_contact, emergencyContact)
        } else {
            views.setTextViewText(com.medvault.mobile.R.id.widget_sos_badge, "Tap → QR ID")
            views.setTextViewText(com.medvault.mobile.R.id.widget_sos_name, memberName)
            views.setTextViewText(com.medvault.mobile.R.id.widget_sos_conditions, conditionsSummary)
            views.setTextViewText(com.medvault.mobile.R.id.widget_sos_allergies, allergiesSummary)
            views.setTextViewText(com.medvault.mobile.R.id.widget_sos_contact, emergencyContact)
        }

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Renders the next appointment as a month/day/weekday tile with a title, a detail line and a
     * countdown label, all taken as ready-made strings from "nextVisit". The root opens the
     * calendar route and the recap button opens voice notes; both are bound before any branch, so
     * they work in every state. "hidden" is checked before the visit object, so a locked widget
     * never shows whether a visit exists. A missing object shows the empty-calendar placeholder.
     */
    @JvmStatic
    fun updateNextVisitWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val obj = loadPayload(context)
        val privacyMode = obj.optString("privacyMode", "private")
        val nextVisitObj = obj.optJSONObject("nextVisit")

        val views = RemoteViews(context.packageName, com.medvault.mobile.R.layout.medvault_widget_next_visit)
        views.setOnClickPendingIntent(com.medvault.mobile.R.id.widget_visit_root, getRoutePendingIntent(501, context, "calendar"))
        views.setOnClickPendingIntent(com.medvault.mobile.R.id.widget_visit_recap_btn, getRoutePendingIntent(502, context, "voice_note"))

        if (privacyMode == "hidden") {
            views.setTextViewText(com.medvault.mobile.R.id.widget_visit_month, "LOCK")
            views.setTextViewText(com.medvault.mobile.R.id.widget_visit_day, "🔒")
            views.setTextViewText(com.medvault.mobile.R.id.widget_visit_wk, "")
            views.setTextViewText(com.medvault.mobile.R.id.widget_visit_title, "Tap to unlock")
            views.setTextViewText(com.medvault.mobile.R.id.widget_visit_meta, "Calendar hidden")
            views.setTextViewText(com.medvault.mobile.R.id.widget_visit_countdown, "Private")
            appWidgetManager.updateAppWidget(appWidgetId, views)
            return
        }

        if (nextVisitObj == null) {
            views.setTextViewText(com.medvault.mobile.R.id.widget_visit_month, "CAL")
            views.setTextViewText(com.medvault.mobile.R.id.widget_visit_day, "--")
            views.setTextViewText(com.medvault.mobile.R.id.widget_visit_wk, "")
            views.setTextViewText(com.medvault.mobile.R.id.widget_visit_title, "No upcoming visits")
            views.setTextViewText(com.medvault.mobile.R.id.widget_visit_meta, "Tap to schedule")
            views.setTextViewText(com.medvault.mobile.R.id.widget_visit_countdown, "Calendar")
        } else {
            views.setTextViewText(com.medvault.mobile.R.id.widget_visit_month, nextVisitObj.optString("month", "SOON"))
            views.setTextViewText(com.medvault.mobile.R.id.widget_visit_day, nextVisitObj.optString("day", "--"))
            views.setTextViewText(com.medvault.mobile.R.id.widget_visit_wk, nextVisitObj.optString("weekday", ""))

            val originalTitle = nextVisitObj.optString("title", "Doctor Visit")
            views.setTextViewText(
                com.medvault.mobile.R.id.widget_visit_title,
                if (privacyMode == "private") "Upcoming Visit" else originalTitle
            )

            val visitTime = nextVisitObj.optString("time", "")
            val visitDoctor = nextVisitObj.optString("doctor", "")
            // Private mode keeps the time but drops the doctor, and shows a prompt when there is
            // no time. Other modes skip empty parts before joining, so a time of "09:00" with no
            // doctor gives "09:00", and both empty gives an empty line.
            val meta = if (privacyMode == "private") {
                visitTime.ifEmpty { "Tap to view details" }
            } else {
                listOf(visitTime, visitDoctor).filter { it.isNotEmpty() }.joinToString(" • ")
            }
            views.setTextViewText(com.medvault.mobile.R.id.widget_visit_meta, meta)

            val countdown = nextVisitObj.optString("daysUntilLabel", "Soon")
            views.setTextViewText(com.medvault.mobile.R.id.widget_visit_countdown, countdown)
        }

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Shows either the single alert from "refillAlert" or a neutral state. The alert changes the
     * background, text colours and button style, so both paths set every one of these themselves
     * instead of relying on the layout. "hidden" and a missing alert share the neutral palette but
     * differ in text and bar: locked shows an empty bar, and no alert shows a full one.
     */
    @JvmStatic
    fun updateRefillWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val obj = loadPayload(context)
        val privacyMode = obj.optString("privacyMode", "private")
        val refillObj = obj.optJSONObject("refillAlert")

        val views = RemoteViews(context.packageName, com.medvault.mobile.R.layout.medvault_widget_refill)
        views.setOnClickPendingIntent(com.medvault.mobile.R.id.widget_refill_root, getRoutePendingIntent(401, context, "medications"))

        // "hidden" wins over an existing alert, so no medication detail appears while the widget
        // is locked.
        if (privacyMode == "hidden" || refillObj == null) {
            views.setInt(com.medvault.mobile.R.id.widget_refill_root, "setBackgroundResource", com.medvault.mobile.R.drawable.widget_bg)
            views.setTextColor(com.medvault.mobile.R.id.widget_refill_header, Color.parseColor("#7EEAD6"))
            views.setTextColor(com.medvault.mobile.R.id.widget_refill_med, Color.WHITE)
            views.setTextColor(com.medvault.mobile.R.id.widget_refill_count, Color.parseColor("#7EEAD6"))
            views.setTextColor(com.medvault.mobile.R.id.widget_refill_days, Color.parseColor("#A8C4CE"))
            views.setTextColor(com.medvault.mobile.R.id.widget_refill_member, Color.parseColor("#9BB6C0"))
            views.setInt(com.medvault.mobile.R.id.widget_refill_cta, "setBackgroundResource", com.medvault.mobile.R.drawable.widget_pill_done)
            views.setTextColor(com.medvault.mobile.R.id.widget_refill_cta, Color.parseColor("#7EEAD6"))

            if (privacyMode == "hidden") {
                views.setTextViewText(com.medvault.mobile.R.id.widget_refill_header, "KINSTASH • LOCKED")
                views.setTextViewText(com.medvault.mobile.R.id.widget_refill_med, "Tap to unlock")
                views.setTextViewText(com.medvault.mobile.R.id.widget_refill_count, "🔒")
                views.setTextViewText(com.medvault.mobile.R.id.widget_refill_days, "Refill alerts hidden")
                views.setProgressBar(com.medvault.mobile.R.id.widget_refill_bar, 100, 0, false)
                views.setTextViewText(com.medvault.mobile.R.id.widget_refill_member, "Private")
                views.setTextViewText(com.medvault.mobile.R.id.widget_refill_cta, "Open")
            } else {
                views.setTextViewText(com.medvault.mobile.R.id.widget_refill_header, "SUPPLY STATUS")
                views.setTextViewText(com.medvault.mobile.R.id.widget_refill_med, "All stocked ✓")
                views.setTextViewText(com.medvault.mobile.R.id.widget_refill_count, "✓")
                views.setTextViewText(com.medvault.mobile.R.id.widget_refill_days, "No low supplies")
                views.setProgressBar(com.medvault.mobile.R.id.widget_refill_bar, 100, 100, false)
                views.setTextViewText(com.medvault.mobile.R.id.widget_refill_member, "KinStash")
                views.setTextViewText(com.medvault.mobile.R.id.widget_refill_cta, "View")
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
            return
        }

        // Defaults apply field by field: a missing daysLeft reads as 1 and a missing percent as
        // 15, so a sparse alert still draws a partly filled bar.
        val medName = refillObj.optString("medName", "Medication")
        val memberName = refillObj.optString("memberName", "Member")
        val remaining = refillObj.optInt("remaining", 0)
        val daysLeft = refillObj.optInt("daysLeft", 1)
        val percent = refillObj.optInt("percent", 15)

        views.setInt(com.medvault.mobile.R.id.widget_refill_root, "setBackgroundResource", com.medvault.mobile.R.drawable.widget_bg_amber)
        views.setTextColor(com.medvault.mobile.R.id.widget_refill_header, Color.parseColor("#B45309"))
        views.setTextColor(com.medvault.mobile.R.id.widget_refill_med, Color.parseColor("#3B2604"))
        views.setTextColor(com.medvault.mobile.R.id.widget_refill_count, Color.parseColor("#B45309"))
        views.setTextColor(com.medvault.mobile.R.id.widget_refill_days, Color.parseColor("#92400E"))
        views.setTextColor(com.medvault.mobile.R.id.widget_refill_member, Color.parseColor("#92400E"))
        views.setInt(com.medvault.mobile.R.id.widget_refill_cta, "setBackgroundResource", com.medvault.mobile.R.drawable.widget_pill_amber)
        views.setTextColor(com.medvault.mobile.R.id.widget_refill_cta, Color.WHITE)

        views.setTextViewText(com.medvault.mobile.R.id.widget_refill_header, "⚠ REFILL SOON")
        views.setTextViewText(
            com.medvault.mobile.R.id.widget_refill_med,
            if (privacyMode == "private") "Prescription running low" else medName
        )
        views.setTextViewText(com.medvault.mobile.R.id.widget_refill_count, remaining.toString())
        // For example, remaining 12 and daysLeft 4 show "12" above "left • ~4 d". Private mode
        // hides the medication and member names but still shows these numbers and the bar.
        views.setTextViewText(com.medvault.mobile.R.id.widget_refill_days, "left • ~$daysLeft d")
        views.setProgressBar(com.medvault.mobile.R.id.widget_refill_bar, 100, percent, false)
        views.setTextViewText(
            com.medvault.mobile.R.id.widget_refill_member,
            if (privacyMode == "private") "Tap to view" else "For $memberName"
        )
        views.setTextViewText(com.medvault.mobile.R.id.widget_refill_cta, "Restock")

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Renders the small tile: a label, a taken/total count, a percentage bar and, in "full" mode
     * only, an avatar. The label is the "firstName" key when present, and otherwise the first
     * space-separated word of memberName. "private" replaces the label with "Today", and "hidden"
     * shows a lock with an empty bar.
     */
    @JvmStatic
    fun updateCompactWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val obj = loadPayload(context)
        val privacyMode = obj.optString("privacyMode", "private")
        val memberName = obj.optString("memberName", "KinStash").split(" ").firstOrNull() ?: "KinStash"
        val displayName = obj.optString("firstName", memberName)
        val takenToday = obj.optInt("takenToday", 0)
        val totalMeds = obj.optInt("totalMeds", 0)

        // The percentage uses integer division, so it is truncated, then clamped. For example, 1
        // of 3 gives 33, 5 of 4 gives 125 clamped to 100, and total 0 gives 0 without dividing.
        val takenPercent = if (totalMeds > 0) ((takenToday * 100) / totalMeds).coerceIn(0, 100) else 0

        val views = RemoteViews(context.packageName, com.medvault.mobile.R.layout.medvault_widget_compact)
        views.setOnClickPendingIntent(com.medvault.mobile.R.id.widget_compact_root, getRoutePendingIntent(301, context, "home"))

        if (privacyMode == "hidden") {
            views.setViewVisibility(com.medvault.mobile.R.id.widget_compact_avatar, View.GONE)
            views.setTextViewText(com.medvault.mobile.R.id.widget_compact_member, "KinStash")
            views.setTextViewText(com.medvault.mobile.R.id.widget_compact_count, "🔒")
            views.setProgressBar(com.medvault.mobile.R.id.widget_compact_progress, 100, 0, false)
            appWidgetManager.updateAppWidget(appWidgetId, views)
            return
        }

        views.setTextViewText(
            com.medvault.mobile.R.id.widget_compact_member,
            if (privacyMode == "private") "Today" else displayName
        )
        views.setTextViewText(com.medvault.mobile.R.id.widget_compact_count, "$takenToday/$totalMeds")
        views.setProgressBar(com.medvault.mobile.R.id.widget_compact_progress, 100, takenPercent, false)

        if (privacyMode == "full") {
            views.setViewVisibility(com.medvault.mobile.R.id.widget_compact_avatar, View.VISIBLE)
            val avatarFile = File(context.filesDir, "medvault_widget_avatar.png")
            val themedBmp = if (avatarFile.exists()) {
                try {
                    BitmapFactory.decodeFile(avatarFile.absolutePath)
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            } ?: createAvatarBitmap(displayName, "#7EEAD6", "#006D5B")
            views.setImageViewBitmap(com.medvault.mobile.R.id.widget_compact_avatar, themedBmp)
        } else {
            views.setViewVisibility(com.medvault.mobile.R.id.widget_compact_avatar, View.GONE)
        }

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Parallel tables of view ids for the six family slots, indexed 0 to 5: container, avatar
     * image, name text and status text. updateFamilyWidget walks all six indices, so each table
     * must keep exactly six entries in the same slot order.
     */
    private val familySlotIds = intArrayOf(
        com.medvault.mobile.R.id.widget_fam_0, com.medvault.mobile.R.id.widget_fam_1,
        com.medvault.mobile.R.id.widget_fam_2, com.medvault.mobile.R.id.widget_fam_3,
        com.medvault.mobile.R.id.widget_fam_4, com.medvault.mobile.R.id.widget_fam_5
    )
    private val familyImgIds = intArrayOf(
        com.medvault.mobile.R.id.widget_fam_img_0, com.medvault.mobile.R.id.widget_fam_img_1,
        com.medvault.mobile.R.id.widget_fam_img_2, com.medvault.mobile.R.id.widget_fam_img_3,
        com.medvault.mobile.R.id.widget_fam_img_4, com.medvault.mobile.R.id.widget_fam_img_5
    )
    private val familyNameIds = intArrayOf(
        com.medvault.mobile.R.id.widget_fam_name_0, com.medvault.mobile.R.id.widget_fam_name_1,
        com.medvault.mobile.R.id.widget_fam_name_2, com.medvault.mobile.R.id.widget_fam_name_3,
        com.medvault.mobile.R.id.widget_fam_name_4, com.medvault.mobile.R.id.widget_fam_name_5
    )
    private val familyStatIds = intArrayOf(
        com.medvault.mobile.R.id.widget_fam_stat_0, com.medvault.mobile.R.id.widget_fam_stat_1,
        com.medvault.mobile.R.id.widget_fam_stat_2, com.medvault.mobile.R.id.widget_fam_stat_3,
        com.medvault.mobile.R.id.widget_fam_stat_4, com.medvault.mobile.R.id.widget_fam_stat_5
    )

    /**
     * Renders up to six family members, each as an avatar ring with a name and a status line,
     * under a summary of member and missed counts. Entries past the sixth are ignored everywhere,
     * including in the counts. "hidden", a missing array or an empty array all collapse to one
     * message with every slot invisible. "private" replaces names with positions and photos with
     * numbered badges; only "full" loads member photos. Each visible slot opens its own member
     * route.
     */
    @JvmStatic
    fun updateFamilyWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val obj = loadPayload(context)
        val privacyMode = obj.optString("privacyMode", "private")
        val familyArray = obj.optJSONArray("family")

        val views = RemoteViews(context.packageName, com.medvault.mobile.R.layout.medvault_widget_family)
        views.setOnClickPendingIntent(
            com.medvault.mobile.R.id.widget_family_root,
            getRoutePendingIntent(601, context, "home")
        )

        if (privacyMode == "hidden" || familyArray == null || familyArray.length() == 0) {
            views.setTextViewText(
                com.medvault.mobile.R.id.widget_family_summary,
                if (privacyMode == "hidden") {
                    "Vault locked • Tap to unlock"
                } else {
                    "Open KinStash to sync family doses"
                }
            )
            // INVISIBLE rather than GONE keeps each empty slot's space in the layout, while the
            // second row as a whole is removed with GONE.
            for (i in 0 until 6) {
                views.setViewVisibility(familySlotIds[i], View.INVISIBLE)
            }
            views.setViewVisibility(com.medvault.mobile.R.id.widget_fam_row_2, View.GONE)
            appWidgetManager.updateAppWidget(appWidgetId, views)
            return
        }

        // For example, eight entries give limitCount 6, and missed flags are counted only among
        // those six.
        val limitCount = familyArray.length().coerceAtMost(6)
        var outstandingCount = 0
        for (i in 0 until limitCount) {
            if (familyArray.getJSONObject(i).optBoolean("missed", false)) {
                outstandingCount++
            }
        }

        views.setTextViewText(
            com.medvault.mobile.R.id.widget_family_summary,
            if (outstandingCount > 0) {
                "$limitCount members • $outstandingCount needs dose"
            } else {
                "$limitCount members • On track today"
            }
        )

        // The second row is shown only for four or more members. With three or fewer, the loop
        // below still marks slots 3 to 5 invisible.
        val showRowTwo = limitCount > 3
        views.setViewVisibility(com.medvault.mobile.R.id.widget_fam_row_2, if (showRowTwo) View.VISIBLE else View.GONE)

        for (i in 0 until 6) {
            if (i >= limitCount) {
                views.setViewVisibility(familySlotIds[i], View.INVISIBLE)
                continue
            }

            val member = familyArray.getJSONObject(i)
            val memberId = member.optString("id", "member_$i")
            val firstName = member.optString("firstName", "Member")
            val takenCount = member.optInt("taken", 0)
            val totalCount = member.optInt("total", 0)
            val isMissed = member.optBoolean("missed", false)
            val colorHex = member.optString("colorHex", "#006D5B")

            views.setViewVisibility(familySlotIds[i], View.VISIBLE)

            // Modes other than full pass a fixed placeholder id instead of the member's, so no
            // per-member photo file is looked up. In private mode the badge letter is the slot
            // number, so slot 0 shows "1".
            val picIdToLoad = if (privacyMode == "full") memberId else "__hidden__"
            val labelOverride = if (privacyMode == "private") {
                (i + 1).toString()
            } else {
                firstName
            }

            val bmp = createWidgetFamilyAvatar(
                context = context,
                memberId = picIdToLoad,
                memberName = labelOverride,
                colorHex = colorHex,
                takenCount = takenCount,
                totalCount = totalCount,
                isMissed = isMissed
            )
            views.setImageViewBitmap(familyImgIds[i], bmp)
            views.setTextViewText(
                familyNameIds[i],
                if (privacyMode == "private") "Member ${i + 1}" else firstName
            )

            // Order matters here. A member with no meds reads "No meds" even when flagged missed,
            // and taken ≥ total reads "All done ✓" before the missed check. So 1 of 3 reads "1/3
            // due" when missed and "1 of 3" otherwise.
            val statTxt = when {
                totalCount == 0 -> "No meds"
                takenCount >= totalCount -> "All done ✓"
                isMissed -> "$takenCount/$totalCount due"
                else -> "$takenCount of $totalCount"
            }
            views.setTextViewText(familyStatIds[i], statTxt)
            // The colour is chosen separately and checks missed first, so a missed member's status
            // is always tinted as missed, whatever its text says.
            views.setTextColor(
                familyStatIds[i],
                Color.parseColor(
                    when {
                        isMissed -> "#FDBA74"
                        totalCount == 0 -> "#9BB6C0"
                        else -> "#7EEAD6"
                    }
                )
            )

            // Request codes 610 to 615 give each slot its own PendingIntent. The route embeds the
            // member id in every privacy mode, falling back to member_<index> when the id is
            // absent.
            views.setOnClickPendingIntent(
                familySlotIds[i],
                getRoutePendingIntent(610 + i, context, "member:$memberId")
            )
        }

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Draws a 120-pixel avatar inside a progress ring: a smaller version of createRingBitmap with
     * a photo or coloured initial in the middle. The stroke is 9 pixels on a path of radius 51,
     * covering 46.5 to 55.5 from the centre, so the inner disc of radius 46 sits just inside it.
     * The sweep follows taken/total (2 of 4 gives 180 degrees) and switches to the alternate
     * colour when the member is missed. Photos are read from "member_av_<id>.png" in the files
     * directory.
     */
    private fun createWidgetFamilyAvatar(
        context: Context,
        memberId: String,
        memberName: String,
        colorHex: String,
        takenCount: Int,
        totalCount: Int,
        isMissed: Boolean
    ): Bitmap {
        val size = 120
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        val centerX = size / 2f
        val centerY = size / 2f

        val strokeWidth = 9f
        val radius = centerX - strokeWidth
        val ringBounds = RectF(strokeWidth, strokeWidth, size - strokeWidth, size - strokeWidth)

        val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#22FFFFFF")
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
        }
        canvas.drawArc(ringBounds, 0f, 360f, false, trackPaint)

        val sweep = if (totalCount > 0) {
            (takenCount.toFloat() / totalCount.toFloat() * 360).coerceIn(0f, 360f)
        } else {
            0f
        }
        val activeColor = if (isMissed) "#FB923C" else "#7EEAD6"

        // The arc is drawn when there is progress or the member is missed, so a missed member with
        // nothing taken still gets an arc.
        if (sweep > 0 || isMissed) {
            val progPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor(activeColor)
                style = Paint.Style.STROKE
                this.strokeWidth = strokeWidth
                strokeCap = Paint.Cap.ROUND
            }
            // A missed member with no progress still shows a quarter arc
            val finalSweep = if (isMissed && sweep == 0f) 90f else sweep
            canvas.drawArc(ringBounds, -90f, finalSweep, false, progPaint)
        }

        val avatarRadius = radius - 5f
        // Characters other than letters, digits, underscore and hyphen become underscores, so the
        // id cannot add path separators to the file name. For example, "a/b.c" becomes "a_b_c".
        val safeMemberId = memberId.replace(Regex("[^a-zA-Z0-9_-]"), "_")
        val fileName = "member_av_${safeMemberId}.png"
        val file = File(context.filesDir, fileName)

        val photo = if (file.exists()) {
            try {
                BitmapFactory.decodeFile(file.absolutePath)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }

        if (photo != null) {
            // The photo is stretched to the full 120×120 regardless of its aspect ratio. The
            // clamped shader then paints only the central circle of radius 46, so the image's
            // outer band is cropped away.
            val scaled = Bitmap.createScaledBitmap(photo, size, size, true)
            val shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            val imgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.shader = shader
            }
            canvas.drawCircle(centerX, centerY, avatarRadius, imgPaint)
            // Both source bitmaps are recycled once drawn. Their pixels have already been copied
            // into the returned bitmap, which is the only one handed on.
            scaled.recycle()
            photo.recycle()
        } else {
            // Unlike createAvatarBitmap, an unparseable colorHex here falls back to the default
            // colour instead of throwing.
            val hexTint = try {
                Color.parseColor(colorHex)
            } catch (e: Exception) {
                Color.parseColor("#006D5B")
            }

            val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = hexTint
            }
            canvas.drawCircle(centerX, centerY, avatarRadius, fillPaint)

            // In full mode this is the first letter of the first name, and in private mode it is
            // the slot number. An empty label draws nothing.
            val initialText = memberName.take(1).uppercase()
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = 36f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textAlign = Paint.Align.CENTER
            }
            canvas.drawText(initialText, centerX, centerY + 12f, textPaint)
        }

        return bitmap
    }

    /**
     * Binds four fixed shortcut buttons to their routes with request codes 901 to 904. It reads no
     * payload and ignores the privacy mode, so the widget looks the same in every state.
     */
    @JvmStatic
    fun updateQuickCaptureWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, com.medvault.mobile.R.layout.medvault_widget_quick_capture)

        views.setOnClickPendingIntent(com.medvault.mobile.R.id.widget_qc_receipt, getRoutePendingIntent(901, context, "receipts"))
        views.setOnClickPendingIntent(com.medvault.mobile.R.id.widget_qc_voice, getRoutePendingIntent(902, context, "voice_note"))
        views.setOnClickPendingIntent(com.medvault.mobile.R.id.widget_qc_med, getRoutePendingIntent(903, context, "medications"))
        views.setOnClickPendingIntent(com.medvault.mobile.R.id.widget_qc_qr, getRoutePendingIntent(904, context, "emergency"))

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Renders the month label, total, trend line and bar chart from "spending". "hidden" replaces
     * every figure with lock text and five equal 25-percent bars (24 pixels each), so the chart's
     * shape reveals nothing. A missing spending object falls back to a zero total and an empty
     * list, which createBarChartBitmap draws as five placeholder bars. The total is shown exactly
     * as stored, with no formatting here.
     */
    @JvmStatic
    fun updateSpendingWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val obj = loadPayload(context)
        val privacyMode = obj.optString("privacyMode", "private")
        val spendObj = obj.optJSONObject("spending")

        val views = RemoteViews(context.packageName, com.medvault.mobile.R.layout.medvault_widget_spending)
        views.setOnClickPendingIntent(com.medvault.mobile.R.id.widget_spend_root, getRoutePendingIntent(801, context, "receipts"))

        if (privacyMode == "hidden") {
            views.setTextViewText(com.medvault.mobile.R.id.widget_spend_month, "HEALTH SPEND")
            views.setTextViewText(com.medvault.mobile.R.id.widget_spend_total, "🔒 Locked")
            views.setTextViewText(com.medvault.mobile.R.id.widget_spend_trend, "Tap to unlock")
            val emptyBars = listOf(25, 25, 25, 25, 25)
            val emptyBmp = createBarChartBitmap(emptyBars)
            views.setImageViewBitmap(com.medvault.mobile.R.id.widget_spend_bars, emptyBmp)
            appWidgetManager.updateAppWidget(appWidgetId, views)
            return
        }

        val monthLabel = spendObj?.optString("monthLabel", "THIS MONTH") ?: "THIS MONTH"
        // In Kotlin a $ followed by a digit is not a template, so "$0.00" is literal text.
        val monthTotal = spendObj?.optString("monthTotal", "$0.00") ?: "$0.00"
        val trendText = spendObj?.optString("trendText", "0 receipts") ?: "0 receipts"

        val barsArr = spendObj?.optJSONArray("bars")
        val barsList = if (barsArr != null) {
            val list = mutableListOf<Int>()
            for (i in 0 until barsArr.length()) {
                // optInt returns 15 for an entry that is neither a number nor a numeric string, so
                // a malformed entry still yields a bar.
                list.add(barsArr.optInt(i, 15))
            }
            list
        } else {
            emptyList()
        }

        views.setTextViewText(com.medvault.mobile.R.id.widget_spend_month, "$monthLabel SPEND")
        views.setTextViewText(com.medvault.mobile.R.id.widget_spend_total, monthTotal)
        views.setTextViewText(com.medvault.mobile.R.id.widget_spend_trend, trendText)

        val barBmp = createBarChartBitmap(barsList)
        views.setImageViewBitmap(com.medvault.mobile.R.id.widget_spend_bars, barBmp)

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Refreshes every placed widget of every type from the current payload, one provider at a
     * time. getAppWidgetIds returns an empty array for a type with no instances, so that loop does
     * nothing. Each update re-reads and re-parses the payload, so calling this after the payload
     * is saved is enough to show new data. A new widget type needs its provider lookup and loop
     * added here.
     */
    @JvmStatic
    fun updateAllWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)

        val mainIds = appWidgetManager.getAppWidgetIds(ComponentName(context, MedVaultWidgetProvider::class.java))
        for (id in mainIds) updateMainWidget(context, appWidgetManager, id)

        val sosIds = appWidgetManager.getAppWidgetIds(ComponentName(context, MedVaultSosWidgetProvider::class.java))
        for (id in sosIds) updateSosWidget(context, appWidgetManager, id)

        val compactIds = appWidgetManager.getAppWidgetIds(ComponentName(context, MedVaultCompactWidgetProvider::class.java))
        for (id in compactIds) updateCompactWidget(context, appWidgetManager, id)

        val refillIds = appWidgetManager.getAppWidgetIds(ComponentName(context, MedVaultRefillWidgetProvider::class.java))
        for (id in refillIds) updateRefillWidget(context, appWidgetManager, id)

        val nextVisitIds = appWidgetManager.getAppWidgetIds(ComponentName(context, MedVaultNextVisitWidgetProvider::class.java))
        for (id in nextVisitIds) updateNextVisitWidget(context, appWidgetManager, id)

        val familyIds = appWidgetManager.getAppWidgetIds(ComponentName(context, MedVaultFamilyWidgetProvider::class.java))
        for (id in familyIds) updateFamilyWidget(context, appWidgetManager, id)

        val spendIds = appWidgetManager.getAppWidgetIds(ComponentName(context, MedVaultSpendingWidgetProvider::class.java))
        for (id in spendIds) updateSpendingWidget(context, appWidgetManager, id)

        val quickIds = appWidgetManager.getAppWidgetIds(ComponentName(context, MedVaultQuickCaptureWidgetProvider::class.java))
        for (id in quickIds) updateQuickCaptureWidget(context, appWidgetManager, id)
    }
}
