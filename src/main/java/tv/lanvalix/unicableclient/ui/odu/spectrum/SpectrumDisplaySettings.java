/*
 * Adds spectrum choices to the shared chart settings: which chart to show (level 0, power 1) and
 * whether transponders and their frequencies appear.
 */
package tv.lanvalix.unicableclient.ui.odu.spectrum;

import java.io.Serializable;

import tv.lanvalix.unicableclient.chart.DisplaySettings;

public class SpectrumDisplaySettings extends DisplaySettings implements Serializable{
    public static final int CHART_LEVEL = 0;
    public static final int CHART_POWER = 1;
    public int Chart = CHART_LEVEL;
    public boolean ShowAllTransponders = false;
    public boolean ShowTranspondersFrequencies = false;
}
