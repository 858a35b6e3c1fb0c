package tv.lanvalix.unicableclient.device;

import android.os.Parcel;
import android.os.Parcelable;

import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.device.configuration.UserBandConfiguration;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.ui.odu.ltl.LongTermStatus;
import tv.lanvalix.unicableclient.ui.odu.ltl.UsageInformationSample;
import tv.lanvalix.unicableclient.ui.odu.spectrum.SpectrumConfiguration;
import tv.lanvalix.unicableclient.ui.odu.spectrum.SpectrumSample;

/**
 * Interface of listener which listens to device events which pertain to the ODU software user band.
 */
public interface IOduListener {
	/**
	 * Parcelable snapshot of one ODU's state. The parcel layout written by writeToParcel must
	 * match the read order in DeviceInfo(Parcel) field for field, or every value after the first
	 * mismatch is read into the wrong field.
	 */
	public class DeviceInfo implements Parcelable {
		/**
		 * Bit flags combined into SupportedFeatures. Each must stay a distinct single bit so the
		 * masks in the is...Supported() checks do not overlap.
		 */
		static public final int CONFIG_EDITION_SUPPORT = 0x00000001;
		static public final int LONG_TERM_LOG_SUPPORT = 0x00000002;
		static public final int SPECTRUM_SUPPORT = 0x00000004;


		/** Device is connected: true (online) or false (offline) */
		public final boolean Connected;

		/** Item number according to product catalog */
		public final int ItemNumber;

		/** Base item number according to product catalog */
		public final int BaseItemNumber;
		
		/** Firmware version: one int, where first, second, third and fourth byte hold
		 *  main version, major version, minor version and patch version respectively */
		public final int FirmwareVersion;

		/** Config version: one int, where first, second, third and fourth byte hold
		 *  main version, major version, minor version and patch version respectively */
		public final int ConfigVersion;

		/** User-friendly name (& model) of the device */
		public final String FriendlyName;

		/** Flag used to signal user-requested refresh */
		public boolean RefreshFlag;

		/** Flag used to signal whether the connected child device behaves like an LNB */
		public boolean IsLnb;
		
		
		/** Supported features. Combination of CONFIG_EDITION_SUPPORT, LONG_TERM_LOG_SUPPORT (+ others), encoded in 32 bits */
		private int SupportedFeatures;
		
		
		
		/**
		 * True when the SPECTRUM_SUPPORT bit is set. For example, supFeats 0x05 enables spectrum
		 * and config editing but not the long-term log.
		 */
		public boolean isSpectrumSupported() {
			return (SupportedFeatures & SPECTRUM_SUPPORT) != 0;
		}
		
		
		public boolean isLongTermLogSupported() {
			return (SupportedFeatures & LONG_TERM_LOG_SUPPORT) != 0;
		}
		
		
		public boolean isConfigEditingSupported() {
			return (SupportedFeatures & CONFIG_EDITION_SUPPORT) != 0;
		}
		
		
		/**
		 * Reads fields in exactly the order writeToParcel writes them. Booleans arrive as ints,
		 * and only 1 maps to true; any other value, including a stray 2, reads as false.
		 */
		DeviceInfo(Parcel p) {
			Connected = p.readInt() == 1 ? true : false;
			ItemNumber = p.readInt();
			BaseItemNumber = p.readInt();
			FirmwareVersion = p.readInt();
			ConfigVersion = p.readInt();
			// FriendlyName is the only non-int field. Moving it changes the byte layout for every
			// field that follows.
			FriendlyName = p.readString();
			RefreshFlag = p.readInt() == 1 ? true : false;
			IsLnb = p.readInt() == 1 ? true : false;
			SupportedFeatures = p.readInt();
		}
		
		
		/**
		 * RefreshFlag always starts false here. Only the parcel constructor or a later assignment
		 * can set it.
		 */
		public DeviceInfo(boolean isConnected, int itemNo, int baseItemNo, int fwVer, int cfgVer, String fName, boolean isLnb, int supFeats)
		{
			Connected = isConnected;
			ItemNumber = itemNo;
			BaseItemNumber = baseItemNo;
			FirmwareVersion = fwVer;
			ConfigVersion = cfgVer;
			FriendlyName = fName;
			RefreshFlag = false;
			IsLnb = isLnb;
			SupportedFeatures = supFeats;
		}


		/**
		 * @return String containing ODUs firmware version
		 */
		public String getFwString() {
			return String.format("%1$d.%2$d.%3$d.%4$d",
					(FirmwareVersion>>24) & 0x000000FF, 
					(FirmwareVersion>>16) & 0x000000FF, 
					(FirmwareVersion>>8) & 0x000000FF, 
					FirmwareVersion & 0x000000FF);
		}

		/**
		 * @return String containing ODUs configuration version
		 */
		public String getConfigString() {
			return String.format("%1$d.%2$d.%3$d.%4$d",
					(ConfigVersion>>24) & 0x000000FF, 
					(ConfigVersion>>16) & 0x000000FF, 
					(ConfigVersion>>8) & 0x000000FF, 
					ConfigVersion & 0x000000FF);
		}
		
		
		/**
		 * @return String containing ODUs friendly name and configuration version - e.g. ITR1027 (1.2.21.0)
		 */
		public String getModelString() {
			return FriendlyName + " (" + getConfigString() + ")";
		}
		
		
		@Override
		public String toString() {
			// BaseItemNumber, RefreshFlag, IsLnb and SupportedFeatures are not included here. The
			// versions print as raw ints, not in dotted form.
			String str =  "connected: " + Connected + "\n";
			str += "item number: " + ItemNumber + "\n";
			str += "firmware ver: " + FirmwareVersion + "\n";
			str += "config ver: " + ConfigVersion + "\n";
			str += "friendly name: " + FriendlyName + "\n";			

			return str;
		}


		@Override
		public int describeContents() {
			return 0;
		}


		/**
		 * Any field added to DeviceInfo must be written here and read in DeviceInfo(Parcel) at the
		 * same position.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(Connected ? 1 : 0);
			dest.writeInt(ItemNumber);
			dest.writeInt(BaseItemNumber);
			dest.writeInt(FirmwareVersion);
			dest.writeInt(ConfigVersion);
			dest.writeString(FriendlyName);
			dest.writeInt(RefreshFlag ? 1 : 0);
			dest.writeInt(IsLnb ? 1 : 0);
			dest.writeInt(SupportedFeatures);
		}
		
		/**
		 * Required by the Parcelable contract so that a DeviceInfo can be rebuilt from a Parcel.
		 */
		public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
	        public DeviceInfo createFromParcel(Parcel pc) {
	            return new DeviceInfo(pc);
	        }
	         
	        public DeviceInfo[] newArray(int size) {
	            return new DeviceInfo[size];
	        }
	    };
	    
	    
	    /// <summary>Program module in cold standby period - low power. After the timeout value following change from 1 to 2, the ODU is fully functional and ready for commands.</summary>
	    public static final int PROG_STATUS_LOW_POWER = 0x01;
	    /// <summary>Program module fully powered up and responsive.</summary>
	    public static final int PROG_STATUS_POWER_OK = 0x02;	    

	}
	
	

	/**
	 * Callback which notifies about continued low power detection
	 * @param progStatus User Band status response code. One of the following: <br>
	 * - PROG_STATUS_LOW_POWER - program module in cold standby period - low power (notification can be received during this state); <br>
	 * - PROG_STATUS_POWER_OK - program module fully powered up and responsive.
	 */
	public void onLowPowerNotification(int progStatus);
	
	
	
	/**
	 * Callback receiving device status info
	 * @param devInfo
	 */
	public void onDeviceInfoUpdate(DeviceInfo devInfo);
	
	
	
	/**
	 * Callback receiving information whether unicable operation is currently enabled from ODU
	 * @param userBandNum array of up to 8 user bands which are currently enabled. Unicable operation is enabled iff userBandNum contains a user band number different than 0x00 (USER_BAND_DISABLED)
	 */
	public void onFavListsChecked(int[] userBandNum);
	
	
	/**
	 * Callback receiving information whether unicable operation is currently enabled from ODU (containing multiple ODUs)
	 * @param userBandNum array of up to 8 user bands which are currently enabled. Unicable operation is enabled iff userBandNum contains a user band number different than 0x00 (USER_BAND_DISABLED)
	 */
	public void onFavListsUpdated(int[] userBandNum);
	

	/**
	 * Callback receiving parameters of user band at position userBandNm.
	 * 
	 * @param status	error code (0-success)
	 * @param userBandNm	user band number (1..8)
	 * @param udData	installation data (can be null, if status != 0)
	 */
	public void onGetSignalParameters(int status, long userBandNm, TransponderData udData);
	
	
	/**
	 * Callback receiving continued parameters of a user band
	 * @param status error code (0 - success)
	 * @param userBandNm number of the user-band, 1 or greater
	 * @param udData parameters of the user band/installation, can be null
	 */
	public void onGetSignalParametersContinuous(int status, long userBandNm, TransponderData udData);
	
	

	/**
	 * Callback receiving parameters of last setup
	 * @param status	status of the command
	 * @param udData	parameters of the user band/installation, may be null
	 */
	public void onConfigurationRead(int status, UserBandConfiguration udData);
	
	
	/**
	 * Callback receiving user band configuration setup status and possibly a set of 10 errors currently detected by the ODU
	 * @param requestStatus - status of the set request; values TBD
	 * @param configErrors bytes (limited to 10) of config error IDs, or null
	 */
	public void onUserBandConfigurationSetResult(int requestStatus, byte[] configErrors);
	
	
	/**
	 * This callback will be called when ODU configuration loading initiated by loadOduConfiguration() finished.
	 * @param loadResult error code: 0-configuration loaded, ...
	 */
	public void onConfigurationLoadFinished(int loadResult);
	
	
	/**
	 * Called upon a finished factory reset command
	 * @param result
	 */
	public void onFactoryResetResult(int result);
	
	
	/**
	 * Callback receiving signal spectrum configuration upon a configuration get request
	 * @param spectrumConf the spectrum configuration
	 */
	public void onGetSpectrumConfiguration(SpectrumConfiguration spectrumConf);
	
	
	/**
	 * Callback receiving signal spectrum samples of a previously issued start signal spectrum acquisition request
	 * @param spectrumSamples signal spectrum samples - one half of the whole configured sample space
	 */
	public void onGetSpectrumNextSamples(SpectrumSample[] spectrumSamples);
	
	
	/**
	 * Callback receiving info about the start of signal spectrum acquisition
	 * @param status status of the start acquisition request
	 * @param spectrumConf the spectrum configuration the odu accepted
	 */
	public void onStartSpectrumAcquisition(int status, SpectrumConfiguration spectrumConf);
	
	
	/**
	 * Callback receiving information about stop spectrum acquisition status
	 */
	public void onStopSpectrumAcquisition();
	
	
	/**
	 * Callback containing spectrum acquisition progress in percent
	 * @param progressInPercent spectrum acquisition progress in percent
	 */
	public void onSpectrumAcquisitionProgress(int progressInPercent);
	

	/**
	 * Callback containing information on signal usage acquisition progress
	 * @param status acquisition status (see {@link tv.lanvalix.unicableclient.ui.odu.ltl.LongTermStatus LongTermStatus})
	 * @param progress	progress in percent
	 */
	public void onUsageInformationAcquisitionProgress(int status, int progress);
	
	
	/**
	 * Called when usage-information acquisition starts. totalEntries is the number of entries the
	 * acquisition reports.
	 */
	public void onUsageInformationAcquisitionStarted(LongTermStatus status, int totalEntries);
	
	
	/**
	 * Called periodically during waiting for long term statistics data from ODU
	 * @param status current state of the LTL data acquisition (see {@link tv.lanvalix.unicableclient.ui.odu.ltl.LongTermStatus LongTermStatus})
	 * @param configUpdates number of new configuration changes entries available on the ODU
	 */
	public void onUsageInformationStatus(LongTermStatus status, int configUpdates);
	
	
	/**
	 * Callback containing signal usage configuration samples acquired from the device
	 * @param usageSamples signal usage configuration samples acquired from the device
	 * @param usageSamplesCount total number of usage samples received in the given acquisition (contains updated value, because fraction of the information is already available)
	 */
	public void onUsageInformationSamplesReceived(UsageInformationSample[] usageSamples, int usageSamplesCount);

	
	/**
	 * Called when reset/restart ODU finishes
	 * @param result error code: 0-restart succeeded, ...
	 */
	public void onRestartOduFinished(int result);
	
	
	/**
	 * Called after configuration upload to ODU finished
	 * @param result error code: 0-upload succeeded, ...
	 */
	public void oduConfigurationUploadFinished(int result);


	/**
	 * Called when user band configuration data are requested from the ODU
	 * @param result status code: 0-success
	 * @param userBands array of currently available user bands with corresponding configuration parameters
	 */
	public void onUserBandRead(int result, UserBand[] userBands);
}
