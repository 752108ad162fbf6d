package app.profile.compat;

import android.content.Context;

/**
 * Stand-in for the signature library's store of known certificates. The real certificates are not
 * shipped here: both entries are placeholders that match no signing certificate, so a signature
 * check against them always refuses.
 */
public final class ProfileStore {
    public static final CertificateHash primary = new SignatureBytes(new byte[25]);
    public static final CertificateHash secondary = new SignatureBytes(new byte[25]);

    private ProfileStore() {
    }

    /**
     * Nothing to load: the stand-in holds no certificates beyond the placeholders above.
     */
    public static void load(Context context) {
    }
}
