/*
 * Presents an IBinder as a MeasurementManager by passing it to ProxyBase with a fixed interface
 * descriptor name.
 */
package ads.client;

import android.os.IBinder;

public final class MeasurementManagerProxy extends ProxyBase implements MeasurementManager {

    public MeasurementManagerProxy(IBinder original) {
        super(original, "com.google.android.gms.ads.measurement.IMeasurementManager");
    }

}
