package app.profile.compat;

/**
 * Stand-in for the signature library's certificate made from a package's signing bytes.
 */
public final class SignatureBytes extends CertificateHash {
    private final byte[] bytes;

    public SignatureBytes(byte[] bytes) {
        super(bytes);
        this.bytes = bytes;
    }

    @Override
    public byte[] getCertificateBytes() {
        return bytes;
    }
}
