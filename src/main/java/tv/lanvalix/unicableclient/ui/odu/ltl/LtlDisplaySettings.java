/*
 * Adds three series toggles, all on by default, to the inherited chart options; it is Serializable
 * so it can travel in intent extras.
 */
package tv.lanvalix.unicableclient.ui.odu.ltl;

import java.io.Serializable;

import tv.lanvalix.unicableclient.chart.DisplaySettings;

public class LtlDisplaySettings extends DisplaySettings implements Serializable
{
    public boolean Temperature = true;
    public boolean Channelizer = true;
    public boolean Reboot = true;
}
