/*
 * Base for Bluetooth I/O whose default methods do nothing: zero size, an empty read, and zero
 * bytes written.
 */
package tv.lanvalix.unicableclient.bluetooth.io;

import java.util.ArrayList;

public abstract class BluetoothIO
{
	protected int size() {
		return 0;
	}

	protected ArrayList<Byte> read( int id, int length ) {
		return new ArrayList<>();
	}

	protected int write( byte buffer[] ) {
		return 0;
	}

	protected void purge() {

	}
}
