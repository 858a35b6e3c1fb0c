package tv.lanvalix.unicableclient.installation.settings;

import android.content.Context;

import java.util.Map;

import tv.lanvalix.unicableclient.db.SettingsDb;

/**
 * A common interface for accessing and setting
 * the LNB configuration.
 */
public abstract class BaseLnbSettings implements ILnbSettingsProvider {

    /**
     * Accesses the settings.
     * @return LnbConfiguration
     */
    public abstract LnbSettings.LnbConfiguration getLnbConfig();

    /**
     * Sets the settings.
     * @param settings LnbConfiguration
     */
    public abstract void setLnbConfig(LnbSettings.LnbConfiguration settings);

    /**
     * Persists the current settings
     */
    protected abstract void saveSettings();

    /**
     * Executed when the settings have been set
     */
    protected void onSet(){
        // Persisting runs first, so subclasses that extend onSet by calling super see the settings
        // already saved before doing their own work.
        saveSettings();
    }


    public abstract class LnbSettingsDb{
        SettingsDb mSettings;

        /**
         * Only the application context is kept, so the settings store never holds on to a
         * short-lived context passed in by the caller.
         */
        LnbSettingsDb(Context context){
            mSettings = new SettingsDb( context.getApplicationContext());
        }

        public abstract void saveLnbSettings();
        public abstract void saveSatName();
        public abstract void setSelectedTpsMap(Map<String, Integer[]> nativeMap);
        public abstract Map<String, Integer[]> getSelectedTpsMap();
    }
}
