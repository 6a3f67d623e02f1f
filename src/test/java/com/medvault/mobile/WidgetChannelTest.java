/*
 * Robolectric tests that play the app's UI against the widget channel. Each case starts
 * MainActivity so its handler is registered, then sends calls and checks the reply, shared
 * preferences, saved files and the views the placed widgets show. Taps are simulated by clicking
 * views in a widget and following the intent or broadcast it sends.
 */
package com.medvault.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import channel.PlatformChannel;
import messaging.ReplyingResult;

/** The widget channel as the app's UI uses it, and the taps that lead back into the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetChannelTest {
    private static final String CHANNEL = "com.medvault.mobile/widgets";

    private Application app;
    private ShadowAppWidgetManager widgets;
    private ActivityController<MainActivity> activity;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // setup() runs onCreate, which registers the handler that every channel call below depends
        // on.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static ReplyingResult call(String method, Map<String, Object> args) {
        return PlatformChannel.send(CHANNEL, method, args);
    }

    /**
     * Builds a square PNG of one colour and encodes it as Base64 without line breaks, the form the
     * avatar arguments take here.
     */
    private static String png(int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Null values are put as given, so a call can leave out the payload, the avatar or the member
     * map.
     */
    private static Map<String, Object> update(String payload, String avatar, Map<String, String> members) {
        Map<String, Object> args = new HashMap<>();
        args.put("payloadJson", payload);
        args.put("avatarBase64", avatar);
        args.put("memberAvatars", members);
        return args;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void updateAllWidgetsStoresPayloadSavesAvatarsAndRedrawsPlacedWidgets() {
        int mainId = widgets.createWidget(MedVaultWidgetProvider.class, R.layout.medvault_widget);
        Map<String, String> members = new HashMap<>();
        members.put("kid.1/x", png(Color.BLUE, 50));
        // The member key holds a dot and a slash, and its saved file replaces each with an
        // underscore, giving member_av_kid_1_x.png.
        ReplyingResult result = call("updateAllWidgets", update(
                "{\"privacyMode\":\"full\",\"memberName\":\"Ana Lima\",\"totalMeds\":2,\"takenToday\":1}",
                png(Color.RED, 300), members));

        assertTrue(result.implemented);
        assertEquals(Boolean.TRUE, result.value);
        // The placed main widget is redrawn at once from the new payload.
        assertEquals("Ana Lima", text(widgets.getViewFor(mainId), R.id.widget_member_name));

        File avatar = new File(app.getFilesDir(), "medvault_widget_avatar.png");
        Bitmap circle = BitmapFactory.decodeFile(avatar.getPath());
        // The 300×300 avatar is saved as a 140-pixel circle. Its corner is transparent, the pixel
        // one row below the top centre has a set colour instead of the source red, and the centre
        // keeps the red.
        assertEquals(140, circle.getWidth());
        assertEquals(0, Color.alpha(circle.getPixel(0, 0)));
        assertEquals(Color.parseColor("#7EEAD6"), circle.getPixel(70, 1));
        assertEquals(Color.RED, circle.getPixel(70, 70));
        Bitmap member = BitmapFactory.decodeFile(new File(app.getFilesDir(), "member_av_kid_1_x.png").getPath());
        // Member avatars are saved at 96 pixels, so the 50-pixel blue source is scaled up and
        // fills the centre.
        assertEquals(96, member.getWidth());
        assertEquals(Color.BLUE, member.getPixel(48, 48));

        // Bytes that are no image keep the saved avatar; a blank one deletes it.
        call("updateAllWidgets", update("{}", Base64.encodeToString(new byte[] {1, 2, 3}, 0), null));
        // This call also stores the "{}" payload, which the final assertion still finds.
        assertTrue(avatar.exists());
        Map<String, String> blankMember = new HashMap<>();
        blankMember.put("kid.1/x", " ");
        // A null avatar and a blank member value delete both saved files, and the call still
        // answers TRUE.
        assertTrue((Boolean) call("updateAllWidgets", update(null, null, blankMember)).value);
        assertFalse(avatar.exists());
        assertFalse(new File(app.getFilesDir(), "member_av_kid_1_x.png").exists());
        // A null payloadJson leaves the payload from the previous call in place.
        assertEquals("{}", app.getSharedPreferences("medvault_widget_prefs", 0).getString("payloadJson", null));
    }

    @Test
    public void tappingTakenQueuesTheDoseWhichIsHandedBackOnce() throws Exception {
        // commit() writes at once, so the payload is there when the widget is first drawn. Only
        // the first med lacks the taken flag, and its button offers the tap.
        app.getSharedPreferences("medvault_widget_prefs", 0).edit().putString("payloadJson",
                "{\"memberId\":\"m7\",\"totalMeds\":2,\"meds\":[{\"id\":\"med9\",\"name\":\"A\"},{\"id\":\"med4\",\"taken\":true}]}").commit();
        int id = widgets.createWidget(MedVaultWidgetProvider.class, R.layout.medvault_widget);
        View button = widgets.getViewFor(id).findViewById(R.id.widget_med_1_btn);
        assertEquals("✓ Taken", ((TextView) button).getText().toString());

        long before = System.currentTimeMillis();
        button.performClick();
        // Idling the main looper delivers the broadcast from the click to onReceive, which queues
        // the dose.
        shadowOf(Looper.getMainLooper()).idle();

        // The queue comes back as a JSON string. The dose carries the member and med ids from the
        // payload and a takenAt no earlier than the click.
        JSONArray doses = new JSONArray((String) call("consumePendingDoses", null).value);
        assertEquals(1, doses.length());
        JSONObject dose = doses.getJSONObject(0);
        assertEquals("m7", dose.getString("memberId"));
        assertEquals("med9", dose.getString("medId"));
        assertTrue(dose.getLong("takenAt") >= before);
        // A second read gets "[]", so reading the queue also empties it.
        assertEquals("[]", call("consumePendingDoses", null).value);
    }

    @Test
    public void tappingAWidgetOpensTheAppAtItsRouteWhichIsHandedBackOnce() {
        int id = widgets.createWidget(MedVaultSosWidgetProvider.class, R.layout.medvault_widget_sos);
        widgets.getViewFor(id).findViewById(R.id.widget_sos_root).performClick();
        // The tap on the widget's root starts MainActivity, and the route extra it carries is read
        // when an activity is built from that intent.
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("emergency", call("consumeLaunchRoute", null).value);
        // The route is handed out once, so the second request answers null.
        assertNull(call("consumeLaunchRoute", null).value);

        // A tap while the app runs arrives as a new intent.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // newIntent goes through onNewIntent, which replaces the pending route on the running
        // activity.
        activity.newIntent(new Intent(app, MainActivity.class).putExtra("widget_route", "calendar"));
        assertEquals("calendar", call("consumeLaunchRoute", null).value);
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        ReplyingResult result = call("deleteEverything", null);
        // An unknown method still gets an answer, marked as not implemented rather than failing
        // the call.
        assertTrue(result.answered);
        assertFalse(result.implemented);
    }
}
