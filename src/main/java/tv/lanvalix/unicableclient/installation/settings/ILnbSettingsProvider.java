/*
 * Declares one getter and one setter for each LNB parameter (DiSEqC position, oscillator
 * frequencies, LNB, switch and polarization types, satellite position, static voltage, user band
 * mode, frequency and index, tone and voltage), so callers can read and change a configuration
 * field by field; BaseLnbSettings implements it.
 */
package tv.lanvalix.unicableclient.installation.settings;

import tv.lanvalix.unicableclient.device.configuration.UserBand;

public interface ILnbSettingsProvider {
    // parameter getters
    int getDiseqcPosition();
    LnbSettings.LnbLOF getLnbLOF();
    LnbSettings.LnbType getLnbType();
    LnbSettings.PolarizationType getPolarizationType();
    LnbSettings.SatPosition getSatPosition();
    LnbSettings.StaticVoltage getStaticVoltage();
    LnbSettings.SwitchType getSwitchType();
    UserBand.Mode getUbMode();
    int getUbFreq();
    int getUbIndex();
    /**
     * Tone and voltage are plain on/off flags here, unlike the enum-typed parameters above.
     */
    boolean getTone();
    boolean getVoltage();

    //parameter setters
    void setDiseqcPosition(int value);
    void setLnbLOF(LnbSettings.LnbLOF value);
    void setLnbType(LnbSettings.LnbType value);
    void setPolarizationType(LnbSettings.PolarizationType value);
    void setSatPosition(LnbSettings.SatPosition satPosition);
    void setStaticVoltage(LnbSettings.StaticVoltage value);
    void setSwitchType(LnbSettings.SwitchType value);
    void setUbMode(UserBand.Mode value);
    void setUbFreq(int value);
    void setUbIndex(int value);
    void setTone(boolean value);
    void setVoltage(boolean value);

}
