/*
 * The kHz start, stop and step of a sweep, read directly by SpectrumConfiguration's range getters.
 */
package tv.lanvalix.unicableclient.ui.odu.spectrum;

import java.io.Serializable;

public class SpectrumRange implements Serializable {
    double startkHz;
    double stopkHz;
    double stepkHz;

    public SpectrumRange(double start, double stop, double step){
        startkHz = start;
        stopkHz = stop;
        stepkHz = step;
    }
}
