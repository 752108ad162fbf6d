package binder;

/**
 * Stand-in for the library's object wrapper, here only for byte arrays.
 */
public final class ByteArrayWrapper {
    private final byte[] value;

    public ByteArrayWrapper(byte[] value) {
        this.value = value;
    }

    public static Object unwrap(ByteArrayWrapper wrapper) {
        return wrapper.value;
    }
}
