/*
 * An IInterface with one callback that receives a response string along with an AdCallback.
 */
package ads.client;

import android.os.IInterface;

public interface ResponseListener extends IInterface {

    void onResponse(AdCallback contentProvider, String response);

}
