package binder;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the library's binder base: a Binder under an interface descriptor that passes each
 * transaction with a matching token to dispatch.
 */
public abstract class BinderBase extends Binder {
    private final String descriptor;

    public BinderBase(String descriptor, int flags) {
        this.descriptor = descriptor;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code <= LAST_CALL_TRANSACTION) {
            data.enforceInterface(descriptor);
            if (dispatch(code, data, reply)) {
                return true;
            }
        }
        return super.onTransact(code, data, reply, flags);
    }

    public abstract boolean dispatch(int code, Parcel inputParcel, Parcel outputParcel);
}
