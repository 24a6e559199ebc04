// Stand-in: part of a plain replacement for the Facebook Audience Network SDK (ad services are not
// rebuilt, and the SDK's own dependencies are not served). No network.
package com.facebook.ads;

/** An ad: loaded once asked, released by destroy(). */
public interface Ad {
    void loadAd();

    void destroy();
}
