/*
 * Holds the ad unit ID and the AppOpenAd load callback as final fields of a LoadRequest.
 */
package ads.client;

import com.google.android.gms.ads.appopen.AppOpenAd;

public final class AppOpenLoadRequest extends LoadRequest {

    public final String adUnitId;

    public final AppOpenAd.AppOpenAdLoadCallback callback;

    /**
     * Both arguments are stored as given, without null checks.
     */
    public AppOpenLoadRequest(AppOpenAd.AppOpenAdLoadCallback callback, String adUnitId) {
        this.callback = callback;
        this.adUnitId = adUnitId;
    }

}
