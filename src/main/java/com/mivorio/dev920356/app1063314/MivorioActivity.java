package com.mivorio.dev920356.app1063314;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewStub;

/**
 * The base of every screen. onCreate sets the screen's content through setContentView(), then,
 * when isToolbarEnabled(), inflates the toolbar into the app_bar stub and makes it the action bar,
 * with an up arrow when isParentReachable(). Up goes to the screen's parent: the first class in
 * getParentClassNamesArray() that the app declares as an activity.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** The dashboard style of the app's start screen, MainActivity. */
    static final String DASHBOARD_STYLE = "material";

    /**
     * Whether a screen made for a dashboard style can go up to its parent: only the style that the
     * start screen has, and only when a parent the screen names is declared in the app.
     */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String dashboardStyle) {
            return DASHBOARD_STYLE.equals(dashboardStyle) && findParent(activity) != null;
        }
    }

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            ViewStub stub = (ViewStub) findViewById(R.id.app_bar);
            stub.setLayoutResource(R.layout.toolbar);
            toolbar = (Toolbar) stub.inflate();
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // The country is handed on once the screen's own onCreate has asked for its ads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new EuCountryCallback(MivorioActivity.this).onCountryResolved(getDeviceCountry());
            }
        });
    }

    /** The device's country as its SIM tells it, else its network; null when neither does. */
    private String getDeviceCountry() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephony == null) {
            return null;
        }
        String country = telephony.getSimCountryIso();
        return country == null || country.isEmpty() ? telephony.getNetworkCountryIso() : country;
    }

    @Override
    protected void onDestroy() {
        AdSettings.onActivityDestroyed(this);
        super.onDestroy();
    }

    /**
     * The toolbar's colours are handed on once the screen's own onCreate has built its views: its
     * background colour and the title colour of its theme, -1 for none.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int toolbarColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            TypedArray attrs = toolbar.getContext().obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
            int titleColor = attrs.getColor(0, -1);
            attrs.recycle();
            onToolbarSwatchReady(toolbarColor, titleColor);
        }
    }

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Whether a screen shows one item's details; none of the app's screens does. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether the screen colours its window itself; none of the app's screens does. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The class names of the screen's parents, nearest first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Loads the ads that wait for the consent and country checks: here the interstitials that show
     * over the screen; the screens add their content ad.
     */
    public void onDelayedAdLoad() {
        AdSettings.loadInterstitials(this);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The screens end their onCreateOptionsMenu(Menu) here, after inflating their own items.
     * withBaseItems asks for the base's own items; the base has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent().setComponent(findParent(this));
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    static ComponentName findParent(MivorioActivity activity) {
        for (String className : activity.getParentClassNamesArray()) {
            ComponentName parent = new ComponentName(activity, className);
            try {
                activity.getPackageManager().getActivityInfo(parent, 0);
                return parent;
            } catch (PackageManager.NameNotFoundException notDeclared) {
                // try the next one
            }
        }
        return null;
    }
}
