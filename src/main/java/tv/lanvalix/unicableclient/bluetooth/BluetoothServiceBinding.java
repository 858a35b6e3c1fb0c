package tv.lanvalix.unicableclient.bluetooth;

import android.util.Log;

import java.lang.ref.WeakReference;

import tv.lanvalix.unicableclient.ui.interfaces.IBtServiceBinder;

/**
 * Holds the requester weakly, so a finished activity can be collected; every request checks that
 * it still exists.
 */
public class BluetoothServiceBinding {
    private static final String TAG = BluetoothServiceBinding.class.getSimpleName();
    private WeakReference<IBtServiceBinder> mBinder;

    public WeakReference<IBtServiceBinder> getBinder() {
        return mBinder;
    }

    /**
     * Constructor
     * @param binder The activity that must be notified on required service bindings
     */
    public BluetoothServiceBinding(IBtServiceBinder binder) {
        mBinder = new WeakReference<>(binder);
    }

    /** Request to bind to the bluetooth service
     * @return true if the requester is still available and the bind request succeeded, otherwise false
     */
    public boolean requestServiceBind(){
        Log.d(TAG, "requestServiceBind: binding service");
        if (getBinder().get() == null) {
            return false;
        }
        if (!getBinder().get().bindService()) {
            return false;
        }
        return true;
    }

    /**
     * Request to unbind from the bluetooth service
     */
    public void requestServiceUnbind(){
        Log.d(TAG, "requestServiceUnbind: unbinding service");
        if (getBinder().get() != null) {
            getBinder().get().unbindService();
        }
    }
}
