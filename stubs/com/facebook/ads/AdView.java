// Stand-in: part of a plain replacement for the Facebook Audience Network SDK (see Ad.java).
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A banner: a placeholder of its size's height showing the word "Ad" in a solid colour. loadAd()
 * reports onAdLoaded to the listener through the main looper; a destroyed banner reports nothing.
 */
public class AdView extends LinearLayout implements Ad {
    private AdListener listener;
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        TextView word = new TextView(context);
        word.setText("Ad");
        word.setTextColor(Color.WHITE);
        word.setGravity(Gravity.CENTER);
        word.setBackgroundColor(0xFF3B5998);
        float density = context.getResources().getDisplayMetrics().density;
        addView(word, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(adSize.getHeight() * density)));
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onAdLoaded(AdView.this);
                }
            }
        });
    }

    @Override
    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
