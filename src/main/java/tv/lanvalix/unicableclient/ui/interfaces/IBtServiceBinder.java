package tv.lanvalix.unicableclient.ui.interfaces;

import android.content.Context;

/**
 * Interface for the service binding mechanism.
 */
public interface IBtServiceBinder {
    /**
     * Return the application {@link Context}.
     *
     * @return The context of the current application.
     */
    Context getContext();

    /**
     * Bind to the service.
     *
     * @return <code>true</code> if was able to start binding, or <code>false</code> on any error.
     */
    boolean bindService();

    /**
     * Unbind from the service.
     *
     * @return <code>true</code> if was able to unbind, or <code>false</code> on any error.
     */
    boolean unbindService();
}
