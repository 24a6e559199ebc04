package com.mivorio.dev920356.app1063314;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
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

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import streamserver.StreamServer;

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
    /**
     * The host's part: the system binds a screen to one of the app's services (action START),
     * here the service created once.
     */
    static <T extends Service> ServiceController<T> bind(String action, Class<T> service) {
        ServiceController<T> controller = Robolectric.buildService(service).create();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service),
                new ComponentName(app, service), controller.get().onBind(null));
        return controller;
    }

    @Test
    public void start() throws Exception {
        // The device's part: its media player knows the shipped tracks; the player screens bind to
        // the playback and cache services.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ServiceController<AudioService> player = bind("com.mivorio.dev920356.app1063314.audio.action.START", AudioService.class);
        bind("com.mivorio.dev920356.app1063314.AudioCache.action.START", AudioCacheService.class);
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
            HttpServer streams = startStreams();
            try {
                shown = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), intent).setup().get();
                runStartedServices(player);
            } catch (ClassNotFoundException notBuilt) {
                System.out.println(screen + " is not in the build yet; showing the start screen.");
            } finally {
                if (streams != null) {
                    streams.stop(0);
                }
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

    /** The stream stand-in at the settings' address, unless one runs there already. */
    private static HttpServer startStreams() {
        try {
            return StreamServer.start(8000);
        } catch (IOException alreadyRunning) {
            return null;
        }
    }

    /** Also the host's part: the playback service and the playlist managers run what a screen starts. */
    static void runStartedServices(ServiceController<AudioService> player) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(started.getComponent().getClassName());
            if (service == AudioService.class) {
                player.withIntent(started).startCommand(0, 1);
            } else if (service.getSimpleName().endsWith("_PlaylistManager")) {
                handle.invoke(Robolectric.buildService(service.asSubclass(Service.class)).create().get(), started);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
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
