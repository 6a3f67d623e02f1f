/*
 * Checks that each home-screen widget provider draws the expected views from one stored JSON
 * payload, once per privacy mode. Every test goes through place(), which writes the payload into
 * shared preferences and then has Robolectric's widget manager create and inflate a widget, so the
 * provider reads the payload on the same thread. Each expected-value array is indexed the same way
 * as MODES, and some tests make one more placement with a section key removed to reach its empty
 * branch.
 */
package com.medvault.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Each widget drawn from the stored payload by its provider, in every privacy mode. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRenderingTest {
    /**
     * One fixture fills every section that any widget reads. Several expected values come straight
     * from its numbers: takenToday 1 of totalMeds 2 gives "1/2" and a progress of 50,
     * refillAlert.percent 30 gives the refill bar, and daysLeft 4 gives "~4 d".
     */
    private static final String PAYLOAD = "{\"memberId\":\"m1\",\"memberName\":\"Ana Lima\",\"takenToday\":1,"
            + "\"totalMeds\":2,\"nextReminder\":\"8 PM\",\"meds\":[{\"id\":\"a\",\"name\":\"Metformin\",\"schedule\":\"AM\"},"
            + "{\"id\":\"b\",\"name\":\"Statin\",\"taken\":true}],\"bloodType\":\"A-\",\"conditionsSummary\":\"Asthma\","
            + "\"allergiesSummary\":\"Penicillin\",\"emergencyContact\":\"Leo 555\",\"refillAlert\":{\"medName\":\"Metformin\","
            + "\"memberName\":\"Ana Lima\",\"remaining\":12,\"daysLeft\":4,\"percent\":30},\"nextVisit\":{\"month\":\"MAR\","
            + "\"day\":\"14\",\"weekday\":\"Fri\",\"title\":\"Dr check\",\"time\":\"09:30\",\"doctor\":\"Dr. Rao\"},"
            + "\"family\":[{\"id\":\"m1\",\"firstName\":\"Ana\",\"taken\":1,\"total\":3,\"missed\":true},"
            + "{\"id\":\"m2\",\"firstName\":\"Leo\",\"taken\":2,\"total\":2}],"
            + "\"spending\":{\"monthLabel\":\"MARCH\",\"monthTotal\":\"$120.50\",\"trendText\":\"3 receipts\",\"bars\":[40,80]}}";
    /**
     * Index 0 is the hidden mode, which most tests handle as a special case. Every expected array
     * in the tests must keep this order.
     */
    private static final String[] MODES = {"hidden", "private", "full", "family"};

    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The shadow can create widgets for a provider class and return each widget's inflated
        // view after the provider's update has run.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /** Stores the payload as the channel does, then places a widget so its provider draws it. */
    private View place(Class<? extends AppWidgetProvider> provider, int layout, String mode, String... dropKeys) throws Exception {
        // privacyMode is written into the payload, so each placement differs only by mode and by
        // any keys dropped below.
        JSONObject payload = new JSONObject(PAYLOAD).put("privacyMode", mode);
        for (String key : dropKeys) {
            payload.remove(key);
        }
        // commit() writes synchronously, so the payload is already stored when createWidget runs
        // the provider next.
        app.getSharedPreferences("medvault_widget_prefs", 0).edit().putString("payloadJson", payload.toString()).commit();
        // createWidget returns the new widget id, and getViewFor returns the view as the provider
        // left it.
        return widgets.getViewFor(widgets.createWidget(provider, layout));
    }

    /**
     * The cast fails if the id belongs to a view that is not a TextView, and a missing id fails on
     * the null view.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int visibility(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    private static int progress(View root, int id) {
        return ((ProgressBar) root.findViewById(id)).getProgress();
    }

    @Test
    public void mainWidget() throws Exception {
        // Hidden mode shows an unlock prompt, private mode shows generic wording, and full and
        // family modes show the member's full name.
        String[] names = {"Tap to unlock vault", "1 dose due today", "Ana Lima", "Ana Lima"};
        String[] status = {"Widget Privacy is set to Hidden", "1 of 2 doses logged", "Next: 8 PM", "1 of 2 doses logged"};
        // The avatar is expected to be visible only in full mode.
        int[] avatar = {View.GONE, View.GONE, View.VISIBLE, View.GONE};
        for (int i = 0; i < MODES.length; i++) {
            View v = place(MedVaultWidgetProvider.class, R.layout.medvault_widget, MODES[i]);
            assertEquals(MODES[i], names[i], text(v, R.id.widget_member_name));
            assertEquals(MODES[i], status[i], text(v, R.id.widget_meds_status));
            assertEquals(MODES[i], avatar[i], visibility(v, R.id.widget_avatar));
            // The progress ring image is drawn in every mode, including hidden.
            assertNotNull(((ImageView) v.findViewById(R.id.widget_ring_img)).getDrawable());
            if (i == 0) {
                assertEquals(View.GONE, visibility(v, R.id.widget_med_row_1));
            } else {
                // Private mode swaps the medication name for a generic label, while the schedule
                // meta and the taken state of the second entry ("taken": true) still show.
                assertEquals(i == 1 ? "Scheduled Medication" : "Metformin", text(v, R.id.widget_med_1_name));
                assertEquals("AM • tap ✓ Taken", text(v, R.id.widget_med_1_meta));
                assertEquals("✓ Done", text(v, R.id.widget_med_2_btn));
            }
        }
        // With "meds" removed in full mode, the first row shows a placeholder, its button is gone,
        // and the second row is hidden.
        View empty = place(MedVaultWidgetProvider.class, R.layout.medvault_widget, "full", "meds");
        assertEquals("No active medications", text(empty, R.id.widget_med_1_name));
        assertEquals(View.GONE, visibility(empty, R.id.widget_med_1_btn));
        assertEquals(View.GONE, visibility(empty, R.id.widget_med_row_2));
    }

    @Test
    public void sosWidget() throws Exception {
        // The null entries at index 0 are never compared, because hidden mode hits continue first.
        String[] names = {null, "Ana L.", "Ana Lima", "Ana Lima"};
        String[] allergies = {null, "On file (tap QR)", "Penicillin", "Penicillin"};
        for (int i = 0; i < MODES.length; i++) {
            View v = place(MedVaultSosWidgetProvider.class, R.layout.medvault_widget_sos, MODES[i]);
            if (i == 0) {
                assertEquals("Locked", text(v, R.id.widget_sos_badge));
                assertEquals("SOS", text(v, R.id.widget_sos_blood));
                assertEquals(View.GONE, visibility(v, R.id.widget_sos_details_row));
                assertEquals(View.GONE, visibility(v, R.id.widget_sos_avatar));
                continue;
            }
            assertEquals(MODES[i], names[i], text(v, R.id.widget_sos_name));
            assertEquals(MODES[i], allergies[i], text(v, R.id.widget_sos_allergies));
            // Private mode replaces the conditions with a QR hint, but blood type and contact
            // still show in every mode that is not hidden.
            assertEquals(i == 1 ? "Tap to open offline QR ID" : "Asthma", text(v, R.id.widget_sos_conditions));
            assertEquals("A-", text(v, R.id.widget_sos_blood));
            assertEquals("Leo 555", text(v, R.id.widget_sos_contact));
            assertEquals(View.VISIBLE, visibility(v, R.id.widget_sos_avatar));
        }
    }

    @Test
    public void compactWidget() throws Exception {
        // Private mode labels the count "Today" instead of a first name. The null at index 0 is
        // skipped by the i > 0 guard.
        String[] labels = {null, "Today", "Ana", "Ana"};
        int[] avatar = {View.GONE, View.GONE, View.VISIBLE, View.GONE};
        for (int i = 0; i < MODES.length; i++) {
            View v = place(MedVaultCompactWidgetProvider.class, R.layout.medvault_widget_compact, MODES[i]);
            assertEquals(MODES[i], avatar[i], visibility(v, R.id.widget_compact_avatar));
            assertEquals(i == 0 ? "🔒" : "1/2", text(v, R.id.widget_compact_count));
            // 1 taken of 2 gives 50, and hidden mode shows no progress.
            assertEquals(i == 0 ? 0 : 50, progress(v, R.id.widget_compact_progress));
            if (i > 0) {
                assertEquals(labels[i], text(v, R.id.widget_compact_member));
            }
        }
    }

    @Test
    public void refillWidget() throws Exception {
        String[] meds = {"Tap to unlock", "Prescription running low", "Metformin", "Metformin"};
        String[] members = {"Private", "Tap to view", "For Ana Lima", "For Ana Lima"};
        // Every mode that is not hidden uses refillAlert.percent, which is 30.
        int[] bars = {0, 30, 30, 30};
        for (int i = 0; i < MODES.length; i++) {
            View v = place(MedVaultRefillWidgetProvider.class, R.layout.medvault_widget_refill, MODES[i]);
            assertEquals(MODES[i], meds[i], text(v, R.id.widget_refill_med));
            assertEquals(MODES[i], members[i], text(v, R.id.widget_refill_member));
            assertEquals(MODES[i], bars[i], progress(v, R.id.widget_refill_bar));
            assertEquals(i == 0 ? "Refill alerts hidden" : "left • ~4 d", text(v, R.id.widget_refill_days));
        }
        // Removing refillAlert makes the widget report full stock with a bar of 100.
        View stocked = place(MedVaultRefillWidgetProvider.class, R.layout.medvault_widget_refill, "full", "refillAlert");
        assertEquals("All stocked ✓", text(stocked, R.id.widget_refill_med));
        assertEquals(100, progress(stocked, R.id.widget_refill_bar));
    }

    @Test
    public void nextVisitWidget() throws Exception {
        String[] titles = {"Tap to unlock", "Upcoming Visit", "Dr check", "Dr check"};
        // Private mode keeps the time but drops the doctor.
        String[] metas = {"Calendar hidden", "09:30", "09:30 • Dr. Rao", "09:30 • Dr. Rao"};
        for (int i = 0; i < MODES.length; i++) {
            View v = place(MedVaultNextVisitWidgetProvider.class, R.layout.medvault_widget_next_visit, MODES[i]);
            assertEquals(MODES[i], titles[i], text(v, R.id.widget_visit_title));
            assertEquals(MODES[i], metas[i], text(v, R.id.widget_visit_meta));
            // The day number comes from nextVisit.day ("14"), and hidden mode shows a lock
            // instead.
            assertEquals(i == 0 ? "🔒" : "14", text(v, R.id.widget_visit_day));
        }
        View none = place(MedVaultNextVisitWidgetProvider.class, R.layout.medvault_widget_next_visit, "full", "nextVisit");
        assertEquals("No upcoming visits", text(none, R.id.widget_visit_title));
    }

    @Test
    public void familyWidget() throws Exception {
        String[] names = {null, "Member 1", "Ana", "Ana"};
        for (int i = 0; i < MODES.length; i++) {
            View v = place(MedVaultFamilyWidgetProvider.class, R.layout.medvault_widget_family, MODES[i]);
            // The payload has two family entries, so the third slot stays invisible and the second
            // row stays gone in every mode.
            assertEquals(View.GONE, visibility(v, R.id.widget_fam_row_2));
            assertEquals(View.INVISIBLE, visibility(v, R.id.widget_fam_2));
            if (i == 0) {
                assertEquals("Vault locked • Tap to unlock", text(v, R.id.widget_family_summary));
                assertEquals(View.INVISIBLE, visibility(v, R.id.widget_fam_0));
                continue;
            }
            // Of the two entries, only the first is short of its total and marked missed, which
            // gives "1 needs dose".
            assertEquals("2 members • 1 needs dose", text(v, R.id.widget_family_summary));
            // Private mode names members by position, counting from 1.
            assertEquals(MODES[i], names[i], text(v, R.id.widget_fam_name_0));
            // The first entry reads taken/total (1/3). The second is complete (2/2), so it reads
            // as done.
            assertEquals("1/3 due", text(v, R.id.widget_fam_stat_0));
            assertEquals("All done ✓", text(v, R.id.widget_fam_stat_1));
            assertNotNull(((ImageView) v.findViewById(R.id.widget_fam_img_1)).getDrawable());
        }
    }

    @Test
    public void spendingWidget() throws Exception {
        for (int i = 0; i < MODES.length; i++) {
            View v = place(MedVaultSpendingWidgetProvider.class, R.layout.medvault_widget_spending, MODES[i]);
            assertEquals(MODES[i], i == 0 ? "🔒 Locked" : "$120.50", text(v, R.id.widget_spend_total));
            // The month label comes from spending.monthLabel, and hidden mode falls back to a
            // generic heading.
            assertEquals(i == 0 ? "HEALTH SPEND" : "MARCH SPEND", text(v, R.id.widget_spend_month));
            BitmapDrawable bars = (BitmapDrawable) ((ImageView) v.findViewById(R.id.widget_spend_bars)).getDrawable();
            // The bar bitmap is 360 pixels wide in every mode, whatever the number of bars in the
            // payload.
            assertEquals(360, bars.getBitmap().getWidth());
        }
    }

    @Test
    public void quickCaptureWidgetOpensEachRouteInEveryMode() throws Exception {
        // Buttons and routes are paired by index.
        int[] buttons = {R.id.widget_qc_receipt, R.id.widget_qc_voice, R.id.widget_qc_med, R.id.widget_qc_qr};
        String[] routes = {"receipts", "voice_note", "medications", "emergency"};
        for (String mode : MODES) {
            View v = place(MedVaultQuickCaptureWidgetProvider.class, R.layout.medvault_widget_quick_capture, mode);
            for (int b = 0; b < buttons.length; b++) {
                // Clicking runs the click intent that the provider set on the button, and
                // Robolectric records the activity it starts.
                v.findViewById(buttons[b]).performClick();
                // getNextStartedActivity removes the intent it returns, so each click is checked
                // against its own intent. If no activity was started, the next line fails on null.
                Intent started = shadowOf(app).getNextStartedActivity();
                assertEquals(mode, routes[b], started.getStringExtra("widget_route"));
            }
        }
    }
}
