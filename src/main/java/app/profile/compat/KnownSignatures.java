/*
 * Lists the known certificates that signature checks compare against.
 */
package app.profile.compat;

public abstract class KnownSignatures {
    /**
     * Order matters: isGoogleSigned sometimes checks only index 0.
     */
    public static final CertificateHash[] KNOWN_CERTIFICATES = {ProfileStore.primary, ProfileStore.secondary};
}
