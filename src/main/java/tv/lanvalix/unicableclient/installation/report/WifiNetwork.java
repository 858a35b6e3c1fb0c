/*
 * Holds one scanned Wi-Fi network's fields and turns them into a JSON table row: row number, SSID,
 * BSSID, frequency in MHz, level in dBmV and capabilities.
 */
package tv.lanvalix.unicableclient.installation.report;

import org.json.JSONArray;

public class WifiNetwork {
	public String SSID = "";
	public String BSSID = "";
	public String capabilities = "";
	public int ChannelBandwidth = 0;
	public int frequency = 0;
	public int centerFreq0 = 0;
	public int level = 0;

	/**
	 * The number and unit are joined into one string, for example 2412 becomes "2412 MHz".
	 */
	public JSONArray toJsonArray( int c ) {
		return ( new JSONArray()
				.put( c )
				.put( SSID )
				.put( BSSID )
				.put( frequency + " MHz" )
				.put( level + " dBmV" )
				.put( capabilities ) );
	}
}
