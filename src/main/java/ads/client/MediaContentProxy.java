/*
 * Presents an IBinder as a MediaContent by passing it to ProxyBase with a fixed interface
 * descriptor name.
 */
package ads.client;

import android.os.IBinder;

public final class MediaContentProxy extends ProxyBase implements MediaContent {

    public MediaContentProxy(IBinder original) {
        super(original, "com.google.android.gms.ads.internal.formats.client.IMediaContent");
    }

}
