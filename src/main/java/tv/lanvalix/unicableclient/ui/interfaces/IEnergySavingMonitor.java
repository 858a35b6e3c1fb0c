package tv.lanvalix.unicableclient.ui.interfaces;

/**
 * Energy saving monitor.
 */
public interface IEnergySavingMonitor {
    /**
     * Call this method to invalidate the state of the energy saving monitor, i.e. to turn
     * it off or on, depending whether or not the screen should be kept constantly on.
     */
    void invalidateMonitorState();
}
