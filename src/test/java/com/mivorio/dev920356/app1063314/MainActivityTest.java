/*
 * Drives MainActivity and a test-only player-style screen under Robolectric. The first test builds
 * the start screen, checks each dashboard row's title against a string resource, and checks that
 * clicking the row starts the activity named by the package plus the screen name. Screen reads two
 * static fields that each test sets before building it: style goes to ParentChecker for
 * isParentReachable, and a non-null parent replaces the parent names array. Static fields persist
 * between tests, so every test assigns both fields before it builds a Screen.
 */
package com.mivorio.dev920356.app1063314;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev920356.app1063314.binding.ItemBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** A screen as the player screens are made: audio_main, parents from activity_000_classes. */
    public static class Screen extends MivorioActivity {
        /**
         * Static because Robolectric constructs the activity itself; a test can only set it before
         * calling buildActivity.
         */
        static String style;
        static String parent;
        int toolbarColor;

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public String[] getParentClassNamesArray() {
            // Null falls back to the screens' parent array; a non-null value lets a test name one
            // parent of its choosing.
            return parent != null ? new String[] {parent} : getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().isReachable(this, style);
        }

        @Override
        protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
            // Captured so the test can compare the toolbar colour handed over here with
            // R.color.primary.
            this.toolbarColor = toolbarColor;
        }
    }

    @Test
    public void startScreenListsOneTitledRowPerScreenAndATapOpensIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs tasks queued on the main looper before the dashboard is read.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.dashboard);
        String[] screens = {"Audio617594", "Audio618066", "Audio618067", "Audio618068"};
        int[] titles = {R.string.Audio617594_activity_title, R.string.Audio618066_activity_title,
                R.string.Audio618067_activity_title, R.string.Audio618068_activity_title};
        assertEquals(screens.length, rows.getChildCount());
        for (int i = 0; i < screens.length; i++) {
            View row = rows.getChildAt(i);
            // Each row's tag holds its ItemBinding, and the title text is read through it.
            assertEquals(activity.getString(titles[i]), ((ItemBinding) row.getTag()).itemTitle.getText().toString());
            row.performClick();
            // getNextStartedActivity consumes the recorded intent, so each pass of the loop sees
            // only the start caused by its own click.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(activity.getPackageName() + "." + screens[i], started.getComponent().getClassName());
        }
        // The start screen itself shows no Up arrow.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void upGoesToTheStartScreenAndTheToolbarHandsOnItsColour() {
        // With the material style and the parents from the array, Up is shown, and pressing home
        // must start MainActivity with CLEAR_TOP and finish this screen.
        Screen.style = "material";
        Screen.parent = null;
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals(screen.getResources().getColor(R.color.primary), screen.toolbarColor);
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noUpForAnotherDashboardStyleOrAnUndeclaredParent() {
        Screen.style = "holo";
        Screen.parent = null;
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        Screen.style = "material";
        // Naming Audio617593 as the only parent under the material style must make the parent
        // unreachable.
        Screen.parent = screen.getPackageName() + ".Audio617593";
        assertFalse(screen.isParentReachable());
    }
}
