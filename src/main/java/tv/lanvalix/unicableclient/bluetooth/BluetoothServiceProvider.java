/*
 * Manages the lifecycle of a Bluetooth service on behalf of the binder contexts that register with
 * it. Each distinct binder is kept in a list, and bind requests always go through the first one
 * registered. Unbinding either happens at once or is posted on the Handler as a delayed task that
 * can be cancelled. While the service is unbound, and demo mode is off, a BLE scan is started for
 * the last device; when that device is found, a bind is requested. State changes are reported
 * through BtServiceCallbacks.
 */
package tv.lanvalix.unicableclient.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

import tv.lanvalix.unicableclient.ui.interfaces.IBtServiceBinder;

public class BluetoothServiceProvider
{
	private final static String TAG = "BluetoothServiceProvider";

	/**
	 * In demo mode triggerScan never starts a scan, and mBtDelayMs is handed to the device monitor
	 * for both of its delay arguments.
	 */
	private boolean mDemoMode = false;
	private int mBtDelayMs = 0;

	/**
	 * mInit pairs onInitCompleted with onTermCompleted so each fires once per cycle, mBound
	 * changes only through setBound, and mSetup is true from notifyConnectionUp until the
	 * connection goes down or the service unbinds.
	 */
	private boolean mInit = false;
	private boolean mBound = false;
	private boolean mSetup = false;

	/**
	 * Holds at most one entry per binder, compared with equals on the referenced binder.
	 */
	private LinkedList<BluetoothServiceBinding> mBindings =
			new LinkedList<>();

	/**
	 * Replaced with a new binding object on every registerBinder call, even for a binder already
	 * listed, and a scheduled unbind only runs if its binding is still this exact object.
	 */
	private BluetoothServiceBinding mLastBinding;
	private String mLastDevice;

	private ScheduledUnbindTask mUnbindTask;

	private BtServiceCallbacks mCallbacks;
	private Handler mHandler;

	public BluetoothServiceProvider( BtServiceCallbacks callbacks, Handler handler )
	{
		mCallbacks = callbacks;
		mHandler = handler;
	}

	public void setCallbacks( BtServiceCallbacks callbacks )
	{
		mCallbacks = callbacks;
	}

	public boolean isBound ()
	{
		return mBound;
	}

	public void setBound( boolean state )
	{
		// Only a real transition fires callbacks; setting the current state again just logs.
		if (mBound != state) {
			if ( state ) {
				// onServiceUp and init run before mBound is updated, so anything they call still
				// sees isBound() return false.
				mCallbacks.onServiceUp( mLastDevice );
				init();

			} else {
				mCallbacks.onServiceDown();
				//reset setup flag
				mSetup = false;
			}
			mBound = state;
		}
		Log.d(TAG, "BT service provider bound state changed: " + mBound);
	}

	public boolean isSetup() {
		return mSetup;
	}

	public void notifyBinderDestroyed() {

		if (mBindings.isEmpty()) {

			// in BT ON ... OFF case (transparent disconnect)
			// service is destroyed immediatelly without
			// call to unbind service - terminate service immediatelly
			unbindService( mLastBinding, 0 );
		}
	}

	public void notifyConnectionUp() {

		BleDeviceMonitor.getInstance().cancelScan();

		mSetup = true;
	}

	public void notifyConnectionDown(boolean lost) {

		mSetup = false;

		if (!lost) {

			// If the service was bound, termService sets mBound to false, so the triggerScan below
			// passes its unbound check and scanning restarts; a lost connection only clears the
			// setup flag and keeps the binding.
			termService();

			triggerScan();
		}
	}

	public void initServiceWithParameters( String lastDevice, boolean demoMode, int btDelay ) {

		mLastDevice = lastDevice;
		mDemoMode = demoMode;
		mBtDelayMs = btDelay;
	}

	public void initServiceForKnownDevice( String lastDevice ) {

		BleDeviceMonitor.getInstance().cancelScan();

		if (!mBound) {
			mLastDevice = lastDevice;
			bindService();
		} else {
			// Already bound, so no bind is requested and mLastDevice keeps its old value; only the
			// callback receives the new device.
			mCallbacks.onServiceUp(lastDevice);
		}
	}

	public void termService()
	{
		unbindService( mLastBinding );
	}

	public void triggerScan() {
		if (mLastBinding != null && mLastDevice != null && !mDemoMode ) {
			Log.d( TAG, "Starting BLE device monitor..." );
			IBtServiceBinder context = mLastBinding.getBinder().get();
			if ( context != null && !mBound ) {
				// The found-device callback reads mLastDevice when it runs, not when the scan was
				// started.
				BleDeviceMonitor.getInstance().triggerScan(context.getContext(), mLastDevice,
						() -> initServiceForKnownDevice( mLastDevice ),
						mBtDelayMs, mBtDelayMs);
			}
		}
	}

	// called from binder context
	void registerBinder( IBtServiceBinder binder ) {

		if (binder == null)
			return;

		mLastBinding = new BluetoothServiceBinding( binder );

		boolean add = true;
		for ( BluetoothServiceBinding binding : mBindings ) {

			IBtServiceBinder ctx = binding.getBinder().get();
			if ( binder.equals( ctx ) ) {
				add = false;
				break;
			}
		}

		// add the binder only once
		if ( add ) {
			mBindings.add( mLastBinding );
		}

		// start scan here unless a connection is already set up
		if (!mSetup) {  // this could be false in case of bt on off while service is bound
			triggerScan();
		}
	}

	// called from binder context
	void unregisterBinder( IBtServiceBinder binder ) {

		BluetoothServiceBinding binding = null;

		// Removes the caller's own binding, which is not always the oldest one.
		for ( BluetoothServiceBinding candidate : mBindings ) {

			if ( binder.equals( candidate.getBinder().get() ) ) {
				binding = candidate;
				break;
			}
		}
		// If no entry matched, binding is still null, the remove has no effect and no unbind is
		// scheduled.
		mBindings.remove( binding );

		if ( mBindings.isEmpty() ) {
			BleDeviceMonitor.getInstance().cancelScan();
		}

		if (binding != null) {
			// 300 * 1000 = 300000 ms, so the service stays bound for five minutes after the binder
			// leaves unless another unbind or a new registration overtakes it.
			unbindService( binding, 300 * 1000 );
		}
	}

	private void init() {

		if ( !mInit ) {

			mCallbacks.onInitCompleted();
			mInit = true;
		}
	}

	private void term() {

		if ( mInit ) {

			mCallbacks.onTermCompleted();
			mInit = false;
		}
	}

	private void unbindService( BluetoothServiceBinding binding, int delay )
	{
		if ( binding != null ) {

			if ( mBound ) {
				BleDeviceMonitor.getInstance().cancelScan();

				// Any earlier pending unbind is dropped first, so at most one delayed task is
				// queued.
				cancelServiceUnbind();

				if ( delay > 0 ) {
					scheduleServiceUnbind( binding, delay );
				} else {
					term();
					termService();
				}

			} else {

				// in case service is not bound
				termService();
			}
		}
	}

	private void unbindService( BluetoothServiceBinding binding ) {

		// not bounded already or null context
		if ( binding != null && mBound ) {

			cancelServiceUnbind();

			// Going through setBound fires onServiceDown and clears mSetup before the binding asks
			// to unbind.
			setBound( false );
			binding.requestServiceUnbind();
		}
	}

	private void bindService()
	{
		// request bind through the first registered binding
		if ( ! mBindings.isEmpty() ) {
			// element() returns the head, the first binding registered; the isEmpty guard matters
			// because element() throws NoSuchElementException on an empty list.
			BluetoothServiceBinding binding =
					mBindings.element();

			if ( binding != null && !mBound ) {

				binding.requestServiceBind();
			}
		}
	}

	private void scheduleServiceUnbind(final BluetoothServiceBinding binding, int delay) {

		mUnbindTask = new ScheduledUnbindTask( binding );

		mHandler.postDelayed( mUnbindTask, delay );

		Log.d( TAG, "scheduleServiceUnbind: scheduling unbind " +
				"for binding: " + binding.hashCode() + " for " + delay + " ms" );
	}

	private void cancelServiceUnbind() {

		if ( mUnbindTask != null ) {

			Log.d( TAG, "cancelServiceUnbind: cancelling disconnect" );

			// Clearing the flag as well as removing the callback makes a task that is already
			// running or dequeued discard itself.
			mUnbindTask.scheduled = false;

			mHandler.removeCallbacks( mUnbindTask );
		}
	}

	interface BtServiceCallbacks {
		void onServiceUp( final String lastDevice );
		void onServiceDown();

		void onInitCompleted();
		void onTermCompleted();

	}

	class ScheduledUnbindTask implements Runnable {

		boolean scheduled = true;
		private BluetoothServiceBinding scheduledBinding;

		public ScheduledUnbindTask( BluetoothServiceBinding binding ) {
			scheduledBinding = binding;
		}

		@Override
		public void run() {
			//check for current service
			if ( scheduled && scheduledBinding == mLastBinding ) {
				Log.d( TAG, "run: scheduled unbind for binding: " + scheduledBinding.hashCode() );
				term();
				termService();
			} else {
				Log.d( TAG, "run: discard invalid binding: " + scheduledBinding.hashCode() );
			}
		}
	}
}
