package tv.lanvalix.unicableclient.device;

import tv.lanvalix.unicableclient.programmer.ButtonFunction;
import tv.lanvalix.unicableclient.programmer.TransmitPower;
import tv.lanvalix.unicableclient.ui.installation.transponder.iq.IqDataSample;
import tv.lanvalix.unicableclient.ui.odu.spectrum.SpectrumSample;
import tv.lanvalix.unicableclient.ui.programmer.ProgrammerTpConfigurationData;

/**
 * Callbacks for events coming from the programmer device: firmware update, settings, spectrum, IQ
 * and transponder configuration results.
 */
public interface IProgrammerListener {
	/**
	 * Contains the version number reported by ODU (see Annex A for formatting details)
	 * @param version the version number reported by ODU
	 */
	public void onFirmwareVersionUpdateExtended(short version);
	
	
	/**
	 * Delivers the serial number together with an error code for the request.
	 */
	public void onSNReceived(String sn, int error);
	
	
	/**
	 * Delivers the firmware version as a short, alongside the extended variant above.
	 */
	public void onFirmwareVersionUpdate(short version);
	
	
	/**
	 * Contains progress information, i.e. how many percent of the firmware update have been processed
	 * @param progress the number of percent processed
	 */
	public void onFirmwareUpdateProgress(short progress);
	
	
	/**
	 * Called when the programmer reboots
	 */
	public void onProgReboot();
	
	
	/**
	 * Triggered once the firmware update has finished
	 * @param progStatus status as int
	 */
	public void onFirmwareUpdateFinished(int progStatus);


	/**
	 * Result code of the factory-defaults command.
	 */
	public void onFactoryDefaultsFinished(int result);

	
	/**
	 * Delivers the current auto-standby setting as a code.
	 */
	public void onAutoStandbyGet(int autoStandByCode);
	
	
	/**
	 * Confirms an auto-standby set request. It carries no result value.
	 */
	public void onAutoStandbySet();
	
	
	/**
	 * result is the request status, and btnFunction is the button function that was read.
	 */
	public void onButtonFunctionReceived(int result, ButtonFunction btnFunction);
	
	
	/**
	 * Confirms a button-function set request without returning a status.
	 */
	public void onButtonFunctionSet();
	
	
	/**
	 * Delivers the transmit power that was read.
	 */
	public void onTransmitPowerGet(TransmitPower transPower);
	
	
	/**
	 * Confirms a transmit-power set request without returning a status.
	 */
	public void onTransmitPowerSet();
	
	
	/**
	 * Result of starting continuous spectrum acquisition. Samples then arrive through
	 * onContinuousSpectrumSamples.
	 */
	public void onContinuousSpectrumStarted(int result);
	
	
	/**
	 * spectrumSamplesCount is passed separately from the array, so it need not equal
	 * spectrumSamples.length.
	 */
	public void onContinuousSpectrumSamples(int status, SpectrumSample[] spectrumSamples, int spectrumSamplesCount);
	
	
	/** Called when programmer is asked for a list of TP configurations */
	public void onTpConfigurationLoaded(int status, ProgrammerTpConfigurationData[] configurationData);
	
	
	/** Called when programmer is asked for upload both versions of transponder configuration */
	public void onTpConfigurationUploaded(int status);


	/**
	 * Delivers IQ samples with a status. maxCurr is a double value that accompanies each batch.
	 */
	public void onContinuousIqSamples(int status, IqDataSample[] iqSamples, double maxCurr);
}
