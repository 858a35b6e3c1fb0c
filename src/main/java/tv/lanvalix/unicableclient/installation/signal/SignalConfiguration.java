/*
 * Builds a read-only snapshot of the signal display settings from PrefsManager. It holds the
 * strength unit, which measurement (MER, SNR or LKM) feeds the quality label, color and percent,
 * and the threshold and percent-level pairs for strength and quality. Instances come only from
 * fromPref, because the constructor is private. Integer preference codes are mapped to enums with
 * fallbacks, and the threshold and level strings are parsed by their own classes.
 */
package tv.lanvalix.unicableclient.installation.signal;

import tv.lanvalix.unicableclient.helper.PrefsManager;

public class SignalConfiguration {

    /**
     * Unit in which signal strength is shown; fromPref picks it from preference code 0 (DBUV) or 1
     * (DBM).
     */
    public enum SignalStrengthUnit {
        DBUV,
        DBM
    }

    /**
     * Measurement that drives a quality indicator; preference codes 0, 1 and 2 map to MER, SNR and
     * LKM in getQualitySourceFromPerf.
     */
    public enum SignalQualitySource {
        MER,
        SNR,
        LKM
    }

    /**
     * Ids of the three quality indicators, passed to getDefaultQualitySrcForId to get each one's
     * default source code.
     */
    public static final int SIGNAL_QUALITY_LABEL = 0;
    public static final int SIGNAL_QUALITY_COLOR = 1;
    public static final int SIGNAL_QUALITY_PERCENT = 2;

    /**
     * Field initializers are the values kept when fromPref sees an unknown strength unit code; for
     * example, a stored 5 leaves DBUV.
     */
    private SignalStrengthUnit mStrengthUnit = SignalStrengthUnit.DBUV;

    private SignalQualitySource mQualityLabelSource = SignalQualitySource.MER;
    private SignalQualitySource mQualityColorSource = SignalQualitySource.LKM;
    private SignalQualitySource mQualityPercentSource = SignalQualitySource.LKM;

    /**
     * Zero-valued placeholders, replaced by both threshold and level pairs in fromPref.
     */
    private SignalLevelThreshold mStrengthThreshold = new SignalLevelThreshold();
    private SignalLevelThreshold mQualityThreshold = new SignalLevelThreshold();

    private SignalPercentLevels mStrengthLevels = new SignalPercentLevels();
    private SignalPercentLevels mQualityLevels = new SignalPercentLevels();

    public SignalStrengthUnit getStrengthUnit() {
        return mStrengthUnit;
    }

    /**
     * Returns the source used for the quality label.
     */
    public SignalQualitySource getQualitySource() {
        return mQualityLabelSource;
    }

    public SignalLevelThreshold getStrengthThreshold() {
        return mStrengthThreshold;
    }

    public SignalLevelThreshold getQualityThreshold() {
        return mQualityThreshold;
    }

    public SignalQualitySource getQualityColorSource() {
        return mQualityColorSource;
    }

    public SignalQualitySource getQualityPercentSource() {
        return mQualityPercentSource;
    }

    public SignalPercentLevels getStrengthLevels() {
        return mStrengthLevels;
    }

    public SignalPercentLevels getQualityLevels() {
        return mQualityLevels;
    }

    /**
     * Private so that instances are built only through fromPref.
     */
    private SignalConfiguration() {}

    /**
     * Reads every signal preference once and copies the decoded values into a fresh instance;
     * missing or malformed threshold and level strings come back as 0/0 pairs rather than failing.
     */
    public static SignalConfiguration fromPref(PrefsManager prefs) {
        int strengthUnitPref = prefs.getSignalStrengthUnit();
        int qualityLabelSrcPref = prefs.getSignalQualitySource();
        int qualityColorSrcPref = prefs.getSignalQualityColorSource();
        int qualityPercentSrcPref = prefs.getSignalQualityPercentSource();
        SignalLevelThreshold strengthThrPref = SignalLevelThreshold.fromPref(prefs.getStrengthDbuvThreshold());
        SignalLevelThreshold qualityThrPref = SignalLevelThreshold.fromPref(prefs.getQualityDbThreshold());

        // The strength unit is set only for codes 0 and 1, so any other code keeps the DBUV
        // default from the field initializer.
        SignalConfiguration configuration = new SignalConfiguration();

        // Signal strength unit
        if (strengthUnitPref == 0) {
            configuration.mStrengthUnit = SignalStrengthUnit.DBUV;
        } else if (strengthUnitPref == 1) {
            configuration.mStrengthUnit = SignalStrengthUnit.DBM;
        }

        // Quality sources
        configuration.mQualityLabelSource = getQualitySourceFromPerf(qualityLabelSrcPref);
        configuration.mQualityColorSource = getQualitySourceFromPerf(qualityColorSrcPref);
        configuration.mQualityPercentSource = getQualitySourceFromPerf(qualityPercentSrcPref);

        // Thresholds
        configuration.mStrengthThreshold = strengthThrPref;
        configuration.mQualityThreshold = qualityThrPref;

        // Percent levels
        configuration.mStrengthLevels = SignalPercentLevels.fromPref(prefs.getStrengthPercentLevels());
        configuration.mQualityLevels = SignalPercentLevels.fromPref(prefs.getQualityPercentLevels());

        return configuration;
    }

    /**
     * Maps a stored code to a source: 0 gives MER, 1 gives SNR and 2 gives LKM; any other value,
     * such as -1 or 3, falls back to MER.
     */
    public static SignalQualitySource getQualitySourceFromPerf(int pref) {
        if (pref == 0) {
            return SignalQualitySource.MER;
        } else if (pref == 1) {
            return SignalQualitySource.SNR;
        } else if (pref == 2) {
            return SignalQualitySource.LKM;
        }

        return SignalQualitySource.MER;
    }

    /**
     * Returns the default preference code, in the encoding read by getQualitySourceFromPerf, for
     * an indicator id. The label defaults to 0 (MER), and color and percent default to 2 (LKM),
     * matching the field initializers. Unknown ids also get 2.
     */
    public static int getDefaultQualitySrcForId(int id) {
        switch (id) {
            case SIGNAL_QUALITY_LABEL:
                return 0;
            case SIGNAL_QUALITY_COLOR:
            case SIGNAL_QUALITY_PERCENT:
                return 2;
        }

        return 2;
    }
}
