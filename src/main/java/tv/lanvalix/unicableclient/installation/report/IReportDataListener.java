/*
 * Callbacks fired when the Wi-Fi list changes or the Odu connection status changes.
 */
package tv.lanvalix.unicableclient.installation.report;

public interface IReportDataListener {

    void onWiFiListChanged();

    void onOduStatusChange(boolean isConnected);
}
