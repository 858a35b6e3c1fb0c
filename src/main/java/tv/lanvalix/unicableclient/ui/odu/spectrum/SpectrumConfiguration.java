/*
 * A Serializable description of one spectrum sweep: the band, the polarization, the wideband flag,
 * the sample count and the start, stop and step in kHz. It travels as an intent extra that
 * SpectrumContener reads. It can be built from the enums or from their int codes, and the getters
 * hand the codes back as ints.
 */
package tv.lanvalix.unicableclient.ui.odu.spectrum;

import java.io.Serializable;

public class SpectrumConfiguration implements Serializable {
    /**
     * The int codes 0 and 1 are what the int constructor matches and what GetBand returns;
     * GetPolarization returns the Polarization codes the same way.
     */
    public enum Band{
       LOW(0),
        HIGH(1);
        private final int value;
        Band(int value) {
            this.value = value;
        }
        public int getValue() { return value; }
    }
    public enum Polarization{
        VERTICAL(0),
        HORIZONTAL(1);

        private final int value;
        Polarization(int value) {
            this.value = value;
        }
        public int getValue() { return value; }
    }


    boolean isWideband ;
    int samples;
    SpectrumRange range;
    boolean lnbValid ;
    Band band;
    Polarization pol;

    /**
     * Leaves range null and samples at 0, so GetRangeStart, GetRangeStop and GetRangeStep throw
     * NullPointerException on an instance built this way.
     */
    public SpectrumConfiguration(){
        isWideband     = false;
        lnbValid       = false;
        band           = Band.LOW;
        pol            = Polarization.HORIZONTAL;
    }

    public SpectrumConfiguration(Band b, Polarization p, boolean widebandRange, int samples,
                                 double startSpectrumFrequencykHz, double stopSpectrumFrequencykHz, double stepkHz)
    {
        this.isWideband     = widebandRange;
        this.band           = b;
        this.pol            = p;
        this.samples        = samples;
        this.lnbValid       = false;
        this.range          = new SpectrumRange(startSpectrumFrequencykHz, stopSpectrumFrequencykHz, stepkHz);
    }

    public SpectrumConfiguration(int b, int p, boolean widebandRange, int samples, double startSpectrumFrequencykHz,
                                     double stopSpectrumFrequencykHz, double stepkHz)
    {
        this.isWideband = widebandRange;
        this.lnbValid   = false;
        // An int code that matches neither constant leaves pol or band null, and GetPolarization
        // or GetBand then throws NullPointerException.
        if (p == Polarization.HORIZONTAL.getValue()) {
            this.pol = Polarization.HORIZONTAL;
        } else if (p == Polarization.VERTICAL.getValue()) {
            this.pol = Polarization.VERTICAL;
        }

        if (b == Band.LOW.getValue()) {
            this.band = Band.LOW;
        } else if (b == Band.HIGH.getValue()){
            this.band = Band.HIGH;
        }

        this.samples    = samples;
        this.range      = new SpectrumRange(startSpectrumFrequencykHz, stopSpectrumFrequencykHz, stepkHz);
    }

    public boolean  isWideBand()   {
        return isWideband;
    }
    public int GetBand()           {
        return band.getValue();
    }
    public int GetPolarization()   {
        return pol.getValue();
    }
    public int GetSamples()        {
        return samples;
    }
    public double GetRangeStart()  {
        return range.startkHz;
    }
    public double GetRangeStop()   {
        return range.stopkHz;
    }
    public double GetRangeStep()   {
        return range.stepkHz;
    }

    /**
     * Both constructors start lnbValid as false; this package-private setter is the only way to
     * change it afterwards.
     */
    void setLnbValid(boolean lnbValid) {
        this.lnbValid = lnbValid;
    }
}
