package tv.lanvalix.unicableclient.ui;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;

import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;
import tv.lanvalix.unicableclient.ui.interfaces.IBtServiceBinder;

/**
 * <h1>BluetoothController</h1>
 * A headless fragment holding the BluetoothLe binder.
 */
public class BluetoothController extends Fragment implements IBtServiceBinder {

    private static final String TAG = BluetoothController.class.getSimpleName();
    private BluetoothDevice mDbgCachedDevice;

    private OnFragmentInteractionListener mListener;


    public interface OnFragmentInteractionListener {
        void onServiceBind();

        void onServiceUnbind();
    }

    public static BluetoothController newInstance() {
        BluetoothController fragment = new BluetoothController();

        return fragment;
    }

    public BluetoothController() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept across configuration changes, so the binder is not destroyed and recreated with the
        // activity.
        this.setRetainInstance(true);
    }

    @Override
    public void onDestroy() {

        // Runs only on a real destroy, because a retained fragment is not destroyed during a
        // configuration change.
        BluetoothConnectionManager.getInstance().getBtServiceProvider().notifyBinderDestroyed();

        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachPriv(activity);
    }

    /**
     * The new onAttach(Context context) is API 23+, while the onAttach(Activity activity) is
     * deprecated on API 23+.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachPriv(context);

    }

    private void attachPriv(Context context) {
        // The host must implement OnFragmentInteractionListener; anything else fails immediately
        // on attach.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes bind and unbind return false while the fragment is detached.
        mListener = null;
    }

    /**
     * Use this method to bind the LE service.
     * <p/>
     * In fact, just dispatch an event to the container activity.
     *
     * @return <code>true</code> if the service binding was dispatched successfully
     */
    @Override
    public boolean bindService() {
        if (mListener == null) {
            return false;
        }

        mListener.onServiceBind();

        return true;
    }

    /**
     * Use this method to unbind the LE service.
     * <p/>
     * In fact, just dispatch an event to the container activity.
     *
     * @return <code>true</code> if the service unbinding was dispatched successfully
     */
    @Override
    public boolean unbindService() {
        if (mListener == null) {
            return false;
        }

        mListener.onServiceUnbind();

        return true;
    }

    @Override
    public Context getContext() {

        // Returns the host activity, which is null while the fragment is detached.
        return super.getActivity();
    }

}
