/*
 * Sends a DeadObjectException to Firebase Analytics together with a text snapshot of the Bluetooth
 * connection manager's devices and state flags, and turns any exception's stack trace into a
 * string.
 */
package tv.lanvalix.unicableclient.helper;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.DeadObjectException;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;

public class ExceptionHelper {
    public static void logException(DeadObjectException exception, FirebaseAnalytics analytics) {

        // Nothing is logged when either argument is null.
        if (exception != null && analytics != null) {
            Bundle bundle = new Bundle();
            StringBuffer connections = new StringBuffer();
            connections.append("Devices list:\n");
            // One line per device: name, address and connection state separated by spaces,
            // followed after the loop by the four state flags as true/false.
            for (BluetoothDevice device : BluetoothConnectionManager.getInstance().getDbgConnectedDevices())
            {
                connections.append(String.format("%1$s %2$s %3$s\n",
                        device.getName(),
                        device.getAddress(),
                        BluetoothConnectionManager.getInstance().getDbgConnectionState(device)));
            }

            connections.append("is connecting: ").append(String.format("%b\n", BluetoothConnectionManager.getInstance().isConnecting()));
            connections.append("is connected: ").append(String.format("%b\n", BluetoothConnectionManager.getInstance().isConnected()));
            connections.append("is disconnected: ").append(String.format("%b\n", BluetoothConnectionManager.getInstance().isDisconnected()));
            connections.append("is disconnecting: ").append(String.format("%b\n", BluetoothConnectionManager.getInstance().isDisconnecting()));
            bundle.putString("bt_connection_state", connections.toString());

            bundle.putString("stack_trace", getExceptionString(exception));
            // Both texts travel as string parameters of a single event.
            analytics.logEvent("bt_dead_object_ex", bundle);
        }
    }

    /**
     * Prints the full stack trace into an in-memory writer and returns that text; an IOException
     * while closing the writers gives an empty string instead.
     */
    public static String getExceptionString(Exception ex) {
        String exceptionStr = "";
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            exceptionStr = sw.toString();

            sw.close();
            pw.close();
        } catch (IOException ignored) {
            return "";
        }

        return exceptionStr;
    }
}
