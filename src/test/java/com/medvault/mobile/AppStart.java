/*
 * Starts the app inside Robolectric and renders every widget to a PNG, printing each file's path
 * with the visible texts it shows. MainActivity is set up first so the widget channel has a
 * handler. Then one widget per WIDGETS row is placed, a payload file is optionally sent through
 * updateAllWidgets, and each widget's view is measured, laid out and drawn. Nothing is asserted,
 * so the run fails only if a step throws.
 */
package com.medvault.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import channel.PlatformChannel;

/**
 * Starts the app with Robolectric as its host: MainActivity, one of each widget, and (with
 * -Dpayload=FILE) the UI's updateAllWidgets call. Each widget is drawn to target/widgets/NAME.png.
 * Run: mvn -q test -Dtest=AppStart [-Dpayload=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Each row holds the output file name, the provider class and the layout the shadow manager
     * inflates for it. The row index also indexes ids.
     */
    private static final Object[][] WIDGETS = {
        {"main", MedVaultWidgetProvider.class, R.layout.medvault_widget},
        {"sos", MedVaultSosWidgetProvider.class, R.layout.medvault_widget_sos},
        {"compact", MedVaultCompactWidgetProvider.class, R.layout.medvault_widget_compact},
        {"refill", MedVaultRefillWidgetProvider.class, R.layout.medvault_widget_refill},
        {"next_visit", MedVaultNextVisitWidgetProvider.class, R.layout.medvault_widget_next_visit},
        {"family", MedVaultFamilyWidgetProvider.class, R.layout.medvault_widget_family},
        {"spending", MedVaultSpendingWidgetProvider.class, R.layout.medvault_widget_spending},
        {"quick_capture", MedVaultQuickCaptureWidgetProvider.class, R.layout.medvault_widget_quick_capture},
    };

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The activity must exist before the channel call below, because its onCreate registers
        // the channel's handler.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int[] ids = new int[WIDGETS.length];
        for (int i = 0; i < WIDGETS.length; i++) {
            // The unchecked cast is needed because the table holds Object values.
            ids[i] = widgets.createWidget((Class<? extends AppWidgetProvider>) WIDGETS[i][1], (Integer) WIDGETS[i][2]);
        }

        String payloadFile = System.getProperty("payload", "");
        // An absent or empty property skips the call, so each widget keeps the state it had when
        // created.
        if (!payloadFile.isEmpty()) {
            String json = new String(Files.readAllBytes(Paths.get(payloadFile)), StandardCharsets.UTF_8);
            Object answer = PlatformChannel.send("com.medvault.mobile/widgets", "updateAllWidgets",
                    Collections.singletonMap("payloadJson", json)).value;
            System.out.println("updateAllWidgets answered " + answer);
        }

        File dir = new File("target/widgets");
        dir.mkdirs();
        for (int i = 0; i < WIDGETS.length; i++) {
            View view = widgets.getViewFor(ids[i]);
            // Width is fixed at 720 px while height is left unspecified, so each view takes the
            // height its content needs.
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            // A view that measures to zero height still gets a one-pixel bitmap, since
            // createBitmap rejects a zero size.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File png = new File(dir, WIDGETS[i][0] + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            List<String> texts = new ArrayList<>();
            collectTexts(view, texts);
            System.out.println(png.getPath() + "  " + String.join(" | ", texts));
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // Views that are INVISIBLE or GONE are skipped with their whole subtree, so their texts
        // are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are left out, and texts are gathered depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
