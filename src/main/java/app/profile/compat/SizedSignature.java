/*
 * Stores a signature's bytes through ByteArrayHolder together with an integer version number set
 * at construction.
 */
package app.profile.compat;

public final class SizedSignature extends ByteArrayHolder {

    public SizedSignature(int version, byte[] signatureBytes) {
        super(signatureBytes);
        this.version = version;
    }

    public final int version;
}
