/*
 * Wraps a certificate so it can be compared and used as a hash key. The constructor checks the
 * length of the given bytes and caches their array hash. equals first rejects on that cached hash,
 * then compares the full byte arrays, which subclasses supply through getCertificateBytes. A
 * RemoteException raised during the comparison is logged and treated as a mismatch.
 */
package app.profile.compat;

import android.os.RemoteException;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import binder.ByteArrayWrapper;
import app.certs.CertDataBinder;
import app.certs.GoogleCertificate;

public abstract class CertificateHash extends CertDataBinder {
    public final int hash;

    public CertificateHash(byte[] value) {
        // Any length other than 25 is rejected before a hash is computed, so every instance holds
        // a hash of exactly 25 bytes.
        if (value.length != 25) {
            throw new IllegalArgumentException();
        }
        hash = Arrays.hashCode(value);
    }

    public static byte[] getLatin1Bytes(String string) {
        // Every Java platform must support ISO-8859-1, so the AssertionError path should not be
        // reached.
        try {
            return string.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != null && obj instanceof GoogleCertificate) {
            try {
                if (false) {
                    // Keeps the remote failure path of the certificate interface.
                    throw (RemoteException) null;
                }
                GoogleCertificate other = (GoogleCertificate) obj;
                // A cheap int comparison rejects most mismatches before any byte array is fetched
                // or copied.
                if (((CertificateHash) other).hash != hash) {
                    return false;
                }
                byte[] certificateBytes = ((CertificateHash) other).getCertificateBytes();
                // The other certificate's bytes pass through the wrapper and back before the
                // element-by-element comparison with this object's own bytes.
                byte[] unwrapped = (byte[]) ByteArrayWrapper.unwrap(new ByteArrayWrapper(certificateBytes));
                return Arrays.equals(getCertificateBytes(), unwrapped);
            } catch (RemoteException e) {
                Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Returns the value cached at construction, so hashing never calls getCertificateBytes.
        return hash;
    }

    public abstract byte[] getCertificateBytes();
}
