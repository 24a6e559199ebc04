package com.mivorio.dev920356.app1063314;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README, "Start"): runs the app's launcher under Robolectric, its host, on a
 * phone-sized screen, prints the texts the screen shows and writes it to target/start.png.
 * -Drow=N taps the Nth row and shows the screen it opens; -Dscreen=Audio618066 opens that screen.
 * -Dcountry=de sets the device's country (the SIM's; us unless given).
 * Surefire runs only *Test classes, so this runs only when asked for with -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(System.getProperty("country", "us"));
        Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = null;
        if (System.getProperty("row") != null) {
            LinearLayout rows = (LinearLayout) shown.findViewById(R.id.dashboard);
            rows.getChildAt(Integer.parseInt(System.getProperty("row")) - 1).performClick();
            intent = shadowOf(shown).getNextStartedActivity();
        } else if (System.getProperty("screen") != null) {
            intent = new Intent().setClassName(shown, shown.getPackageName() + "." + System.getProperty("screen"));
        }
        if (intent != null) {
            String screen = intent.getComponent().getClassName();
            try {
                shown = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
            } catch (ClassNotFoundException notBuilt) {
                System.out.println(screen + " is not in the build yet; showing the start screen.");
            }
        }
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
