/*
 * Answers binder transactions for the ICertData interface descriptor. Code 1 replies with the
 * certificate bytes wrapped in a ByteArrayWrapper, code 2 replies with the integer hash, and any
 * other code returns false.
 */
package app.certs;

import android.os.Parcel;

import binder.BinderBase;
import binder.ParcelUtil;
import app.profile.compat.CertificateHash;
import binder.ByteArrayWrapper;

public abstract class CertDataBinder extends BinderBase implements GoogleCertificate {
    public CertDataBinder() {
        super("com.google.android.gms.common.internal.ICertData", 0);
    }


    @Override
    public final boolean dispatch(int code, Parcel inputParcel, Parcel outputParcel) {
        switch (code) {
            case 1:
                // Both cases cast this to CertificateHash, so a concrete subclass must also be a
                // CertificateHash or the cast throws ClassCastException.
                byte[] certBytes = ((CertificateHash) this).getCertificateBytes();
                ByteArrayWrapper wrapper = new ByteArrayWrapper(certBytes);
                outputParcel.writeNoException();
                ParcelUtil.writeWrapper(outputParcel, wrapper);
                return true;

            case 2: {
                CertificateHash certificateHash = (CertificateHash) this;
                outputParcel.writeNoException();
                outputParcel.writeInt(certificateHash.hash);
                return true;
            }

            default:
                return false;
        }

    }
}
