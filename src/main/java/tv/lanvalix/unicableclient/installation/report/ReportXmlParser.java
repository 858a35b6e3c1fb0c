/*
 * Loads an installation report from a directory: the constructor fixes the base file name, and
 * parse opens <base>.xml and reads its root element. If the root's VERSION attribute is 1.1, the
 * XML only picks which Report class to build, and the data comes from the sibling <base>.json
 * file. Otherwise the legacy XML body is walked with a pull parser. Each child of the root goes to
 * a reader method that fills the shared Report and must leave the parser on that child's end tag,
 * so the caller's loop can go on. The attribute and text number helpers return 0 when parsing
 * fails.
 */
package tv.lanvalix.unicableclient.installation.report;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.lanvalix.unicableclient.BuildConfig;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.helper.FileHelper;
import tv.lanvalix.unicableclient.installation.SignalRequestData;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.oem.OemDefs;

public class ReportXmlParser
{
	
	/**
	 * A null namespace passed to require lets the tag match in any namespace.
	 */
	private static final String ns = null;
	private String mReportDirectoryPath;
	private String mReportName;
  private String mAppName;
	
	/**
	 * reportName must contain a dot, or lastIndexOf returns -1 and substring throws; for example
	 * "report1.xml" gives the base name "report1", to which ".xml" or ".json" is later added.
	 */
	public ReportXmlParser( String reportPath, String reportName, String appName )
	{
		mReportDirectoryPath = reportPath;
		mReportName = reportName.substring( 0, reportName.lastIndexOf( "." ) );
    mAppName = appName;
	}
	
	/**
	 * Any failure from readFeed, including a missing file, reaches the caller unchanged.
	 */
	public Report parse() throws XmlPullParserException, IOException
	{
		Report result;
		XmlPullParser parser = Xml.newPullParser();
		
		parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
		
		try
		{
			result = readFeed( parser );
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return result;
	}
	
	private Report readFeed( XmlPullParser parser ) throws XmlPullParserException, IOException
	{
		Report report = null;
    // The stream is opened before the try, so if opening fails there is nothing to close.
    InputStream in = new FileInputStream( mReportDirectoryPath + File.separator + mReportName + ".xml" );
  
		try
		{
			parser.setInput( in, null );
			parser.nextTag();
			
      // The root element is accepted in lowercase or uppercase; if neither matches, the second
      // require throws out of parse.
      try {
        parser.require( XmlPullParser.START_TAG, ns, "installation" );
      }
      catch ( XmlPullParserException e ) {
        parser.require( XmlPullParser.START_TAG, ns, "INSTALLATION" );
      }

      String version = parser.getAttributeValue( null, "VERSION" );
      if ("1.1".equals( version )) {
        // The attribute name comes from the application name, for example "My App" gives
        // "MY_APP_APPLICATION"; a non-empty value selects the OEM-specific report class, but only
        // in that OEM's build.
        String appNameValue = parser.getAttributeValue( null, formatAppNameTag(mAppName) );
        if ( BuildConfig.OEM_BUILD.equals( OemDefs.OEM_MULTICHOICE ) ) {
          if ( appNameValue != null && !appNameValue.isEmpty() ) {
            // MultiChoice report v1_1
            report = new MultichoiceReport();
          }
          else {
            // If the application's own attribute is absent or empty, a fixed fallback name is
            // checked the same way.
            appNameValue = parser.getAttributeValue( null, formatAppNameTag("dstv") );
            if ( appNameValue != null && !appNameValue.isEmpty() ) {
              // MultiChoice report v1_1
              report = new MultichoiceReport();
            }
          }
        }

        if ( null == report )
          report = new Report();

        // The version 1.1 data is read from the JSON file, not from the XML body, which is left
        // unread.
        readFeed1_1( report );
      }
      else {
        //Legacy report
        report = new Report();
        // The parser is still on the root start tag here, where the legacy reader expects it.
        readFeedLegacy( parser, report );
      }
    }
		finally {
      in.close();
		}
		
		return report;
	}

  private String formatAppNameTag( String appName ) {
    if ( appName == null )
      return ( "" );

    return ( String.format("%s_APPLICATION", appName.replaceAll("\\s", "_").toUpperCase()) );
  }

	private void readFeedLegacy( XmlPullParser parser, Report report ) throws XmlPullParserException, IOException
	{
		// The date attribute is split at its first space: the part before it becomes the date and
		// the rest the hour; a missing attribute or one with no space throws out of parse.
		String date = parser.getAttributeValue( null, "date" );
		String dateStr = date.substring( 0, date.indexOf( " " ) );
		String hourStr = date.substring( date.indexOf( " " )+1 );
		
		report.setDate( dateStr );
		report.setHour( hourStr );
		
		// The child readers consume their whole element, so the first END_TAG reached at this
		// level is the root's own end tag.
		while ( parser.next() != XmlPullParser.END_TAG )
		{
			if ( parser.getEventType() != XmlPullParser.START_TAG ) continue;
			
			String name = parser.getName();
			
			if ( name.equals( "installer" ) ) readInstallerData( parser, report );
			else if ( name.equals( "signal" ) ) readSignal( parser, report );
			else if ( name.equals( "location" ) ) readLocation( parser, report );
			else if ( name.equals( "equipment" ) ) readEquipment( parser, report );
			else if ( name.equals( "wifi" ) ) readWifi( parser, report );
			else skip( parser );
		}
	}

  private void readFeed1_1( Report report ) throws IOException {
    // If the JSON file does not exist, the report is returned with whatever defaults its
    // constructor set.
    File reportFile = new File( mReportDirectoryPath + File.separator + mReportName + ".json" );
    if ( reportFile.exists() ) {
      InputStream in = new FileInputStream( reportFile );
      try {
        report.parse( FileHelper.readFile( in ) );
      }
      finally {
        in.close();
      }
    }
  }

	/**
	 * Throws ParseException on leftover characters and NumberFormatException on a bad exponent
	 * string; the calling helpers catch both and fall back to 0.
	 */
	private double parseDecimal( String number ) throws ParseException {
		double result;

		// These three spellings of a below-limit value all map to the same fixed double.
		if ( number.equals( "<1,0E-07" ) || number.equals( "<1.0E-07" ) || number.equals( "&lt;1E-7f" ) )
			result = 1.0000000116860974e-07;
		else if ( number.toLowerCase().contains( "e" ) ) {
			// Both the escaped and the raw form of "<" are removed before parsing an exponent
			// string.
			if ( number.contains( "&lt;" ) )
				number = number.replace( "&lt;", "" );
			// Double.parseDouble ignores the locale, so "<2.5E-05" gives 2.5E-05, but "2,5E-05"
			// throws NumberFormatException.
			result = number.contains( "<" ) ? Double.parseDouble(number.replace( "<", "" )) : Double.parseDouble(number);
		}
		else {
			// The default locale decides the decimal separator, so "1,5" gives 1.5 under a comma
			// locale.
			NumberFormat nf = NumberFormat.getNumberInstance( Locale.getDefault() );
			ParsePosition parsePosition = new ParsePosition( 0 );
			Number parseNumber = nf.parse(number, parsePosition);
			// Checking the parse position rejects partial matches: "12abc" stops at index 2 and
			// throws instead of returning 12.
			if ( parsePosition.getIndex() != number.length() )
				throw new ParseException( "Invalid input", parsePosition.getIndex() );
			result = parseNumber.doubleValue();
		}

		return ( result );
	}
	
	/**
	 * Reads the element's text as a number and returns 0.0 if the text is empty, unparseable or
	 * the parser fails.
	 */
	private double text2Double( XmlPullParser parser )
	{
		double result = 0.0;
		
		try
		{
			String value = readText( parser );
			if ( value != null )
			{
				value = value.trim();
        if ( value.equals( "<1,0E-07" ) || value.equals( "<1.0E-07" ) || value.equals( "&lt;1E-7f" ) ) {
          result = 1.0000000116860974e-07;
        }
        else {
          int len = value.length();
          // Only the part before the first space is used, so "12.5 dB" is parsed as "12.5".
          String valtemp = value.substring( 0, value.indexOf( " " ) > 0 ? value.indexOf( " " ) : len );
          if ( valtemp != null )
            result = parseDecimal( valtemp.trim() );
        }
			}
		}
		catch ( IOException e ) {
			e.printStackTrace();
		}
		catch ( NumberFormatException e ) {
			e.printStackTrace();
		}
		catch ( XmlPullParserException e ) {
			e.printStackTrace();
		}
    catch ( Exception e ) {
      e.printStackTrace();
    }
		
		return ( result );
	}
	
	/**
	 * A missing or unparseable attribute gives 0; a unit after a space is dropped as in
	 * text2Double.
	 */
	private int attr2Int( XmlPullParser parser, String attrName )
	{
		int result = 0;
		
		try
		{
			String value = parser.getAttributeValue( null, attrName );
			if ( value != null )
			{
				value = value.trim();
				int len = value.length();
				String valtemp = value.substring( 0, value.indexOf( " " ) > 0 ? value.indexOf( " " ) : len );
				// The cast truncates toward zero, so "3.9" gives 3.
				if ( valtemp != null ) result = (int) parseDecimal( valtemp );
			}
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		
		return ( result );
	}
	
	/**
	 * Unlike attr2Int, the value is neither trimmed nor cut at a space, so "12.5 dB" fails and
	 * gives 0.0.
	 */
	private double attr2Double( XmlPullParser parser, String attrName )
	{
		double result = 0.0;
		
		try
		{
			String value = parser.getAttributeValue( null, attrName );
			if ( value != null )
			{
				result = parseDecimal( value );
			}
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		
		return ( result );
	}
	
	/**
	 * Adds one measurement list to the report and fills it from the tp element's measure children.
	 * Each measurement shares the tp element's frequency, symbol rate, polarization and system.
	 */
	private void readTP( XmlPullParser parser, Report report )
	{
		try
		{
			String v;
			int measureId;
			double cn, sq, lkm, mer, ber, per, snr_db, strength_dbm, strength_dbuv, freq, sr;
			TpParameters tp;
			TransponderData t = null;
			boolean locked;
			String dvbSystem;
			String polarization;

			parser.require( XmlPullParser.START_TAG, ns, "tp" );
			freq = attr2Double( parser, "freq" );
			int tpId = attr2Int( parser, "id" );
			// Ids in the file count from 1; here they become 0-based list indexes.
			if ( tpId > 0 ) tpId--;
			polarization = parser.getAttributeValue( null, "pol" );
			sr = attr2Double( parser, "sr" );
			dvbSystem = parser.getAttributeValue( null, "type" );
			String modulation = parser.getAttributeValue( null, "mod" );
			String fec = parser.getAttributeValue( null, "fec" );
			String satellite = parser.getAttributeValue( null, "sat" );
			String lnbStr = parser.getAttributeValue( null, "lnb" );
			String timestampStr = parser.getAttributeValue( null, "timestamp" );
			int measurementTimeMs = attr2Int( parser, "mTimeMs" );

			// A new list is appended for every tp element, and measurements are stored at index
			// tpId, so the tp ids must follow the order of the tp elements or get() throws and the
			// rest of this tp is dropped.
			report.signalMeasurements.add( new ArrayList<>() );
			
			while ( parser.next() != XmlPullParser.END_TAG )
			{
				if ( parser.getEventType() != XmlPullParser.START_TAG ) continue;
				
				String name = parser.getName();
				
				if ( name.equals( "measure" ) )
				{
					v = parser.getAttributeValue( null, "locked" );
					// Any "1" in the locked attribute counts as locked; a missing attribute counts
					// as unlocked.
					locked = v != null ? v.contains( "1" ) : false;
					measureId = attr2Int( parser, "id" );
					if ( measureId > 0 ) measureId--;
					// The level attribute is read as the signal quality value and the quality
					// attribute as the C/N value; both are truncated to whole numbers.
					sq = attr2Int( parser, "level" );
					cn = attr2Int( parser, "quality" );
					lkm = attr2Double( parser, "lkm_db" );
					mer = attr2Double( parser, "mer_db" );
					per = attr2Double( parser, "per" );
					ber = attr2Double( parser, "ber" );
					snr_db = attr2Double( parser, "snr_db" );

					strength_dbm = attr2Double( parser, "strength_dBm" );
					strength_dbuv = attr2Double( parser, "strength_dBuv" );
					
					tp = new TpParameters( (int) freq, (int) sr,
								StaticTp.Transponder.Polarization.parseString(polarization),
								TpParameters.DvbSystem.parseString(dvbSystem) );
					
					t = new TransponderData( tpId, measureId, tp.toString(),
											(int) sq, (int) cn, (float) snr_db, (float) mer,
											(float) strength_dbm, (float) lkm );
					t.setTimestamp( timestampStr );
					t.setMeasurementTime( measurementTimeMs );
					t.setLock( locked );
					// Every measurement gets a default LNB configuration, an empty string and 0.
					report.signalMeasurements.get( tpId ).add( new SignalRequestData(t, tp,
											new LnbSettings.LnbConfiguration(), "", 0) );
				}
				
				// This runs for measure elements too, moving from their start tag to their end tag
				// so the loop's next() lands on the next sibling.
				skip( parser );
			}
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
    catch (Exception exp) {
      exp.printStackTrace();
    }
		
		return;
	}
	
	/**
	 * Passes each tp child to readTP; errors are printed and parsing resumes at the next child of
	 * the root.
	 */
	private void readSignal( XmlPullParser parser, Report report )
	{
		try
		{
			parser.require( XmlPullParser.START_TAG, ns, "signal" );
			
			while ( parser.next() != XmlPullParser.END_TAG )
			{
				if ( parser.getEventType() != XmlPullParser.START_TAG ) continue;
				
				String name = parser.getName();
				
				if ( name.equals( "tp" ) ) readTP( parser, report );
				else skip( parser );
			}		
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
    catch (Exception exp) {
      exp.printStackTrace();
    }
		
		return;
	}
	
	/**
	 * Each network element gives its level from leveldBmV, its BSSID and its text as the SSID; an
	 * empty element gives an empty SSID.
	 */
	private void readWifi( XmlPullParser parser, Report report )
	{
		try
		{
			parser.require( XmlPullParser.START_TAG, ns, "wifi" );
			
			while ( parser.next() != XmlPullParser.END_TAG )
			{
				if ( parser.getEventType() != XmlPullParser.START_TAG ) continue;
				
				String name = parser.getName();
				
				if ( name.equals( "network" ) ) {
					int level = attr2Int( parser, "leveldBmV" );
					String mac = parser.getAttributeValue( null, "bssid" );
					String ssid = readText( parser );
					
					report.addWifiNetwork( ssid, mac, level );
				}
				else skip( parser );
			}
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
    catch (Exception exp) {
      exp.printStackTrace();
    }
		
		return;
	}
	
	/**
	 * Each item element adds its modelNo and serialNo attributes and its text as the firmware
	 * version.
	 */
	private void readEquipment( XmlPullParser parser, Report report )
	{
		try
		{
			String modelNo, serialNo, name;
			parser.require( XmlPullParser.START_TAG, ns, "equipment" );
			
			while ( parser.next() != XmlPullParser.END_TAG )
			{
				if ( parser.getEventType() != XmlPullParser.START_TAG ) continue;
				
				String name2 = parser.getName();
				
				if ( name2.equals( "item" ) ) {
					name = parser.getAttributeValue( null, "id" );
					modelNo = parser.getAttributeValue( null, "modelNo" );
					serialNo = parser.getAttributeValue( null, "serialNo" );
					String fwVer = readText( parser );

					report.addEquipmentItem( modelNo, serialNo, fwVer );
				}
				else skip( parser );
			}
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
    catch (Exception exp) {
      exp.printStackTrace();
    }

		return;
	}
	
	/**
	 * Gathers the installer's contact fields in any order; missing child elements stay null.
	 */
	private void readInstallerData( XmlPullParser parser, Report report )
	{
		try
		{
			String firstName, lastName, phoneNo, email, jobId;
			firstName = lastName = phoneNo = email = jobId = null;

			parser.require( XmlPullParser.START_TAG, ns, "installer" );
			
			while ( parser.next() != XmlPullParser.END_TAG )
			{
				if ( parser.getEventType() != XmlPullParser.START_TAG ) continue;
				
				String name = parser.getName();
				
				if ( name.equals( "name" ) ) firstName = readText( parser );
				else if ( name.equals( "familyName" ) ) lastName = readText( parser );
				else if ( name.equals( "email" ) ) email = readText( parser );
				else if ( name.equals( "mobile" ) ) phoneNo = readText( parser );
				else if ( name.equals( "jobid" ) ) jobId = readText( parser );
				else skip( parser );
			}

			// The arguments go in the order first name, last name, phone, email, which is not the
			// order of the XML elements.
			report.setInstallerData( new InstallerData( firstName, lastName, phoneNo, email ) );

			// The job id is kept in a new LocationData; a later location element calls setLocation
			// again with a LocationData built without it.
			LocationData tmpLocation = new LocationData();
			tmpLocation.setJobId( jobId );
			report.setLocation( tmpLocation );
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
    catch (Exception exp) {
      exp.printStackTrace();
    }
		
		return;
	}
	
	/**
	 * Coordinates that are missing or fail to parse leave both values at 0.0.
	 */
	private void readLocation( XmlPullParser parser, Report report )
	{
		try
		{
			String name, street, city, coordinates;
			name = street = city = coordinates = null;
			Double longitude = 0.0;
			Double latitude = 0.0;

			parser.require( XmlPullParser.START_TAG, ns, "location" );

			while ( parser.next() != XmlPullParser.END_TAG )
			{
				if ( parser.getEventType() != XmlPullParser.START_TAG ) continue;
				
				String name2 = parser.getName();
				
				if ( name2.equals( "name" ) ) name = readText( parser );
				else if ( name2.equals( "street" ) ) street = readText( parser );
				else if ( name2.equals( "city" ) ) city = readText( parser );
				else if ( name2.equals( "coordinates" ) ) {
					coordinates = readText( parser );
					// The text is split at degree signs: for "12.5°, 45.3°" the first number ends
					// at the first "°", and the second starts three characters after it and ends
					// at the last "°", giving "12.5" and "45.3".
					String strLongitude = coordinates.substring( 0, coordinates.indexOf( "°" ) ).trim();
					String strLatitude = coordinates.substring( coordinates.indexOf( "°" ) + 3, coordinates.lastIndexOf( "°" ) ).trim();
					try {
						// The second number is stored as longitude and the first as latitude.
						longitude = Double.parseDouble( strLatitude );
						latitude = Double.parseDouble( strLongitude );

					} catch ( NumberFormatException excp ) {
						excp.printStackTrace();
					}
				}
				else skip( parser );
			}

			report.setLocation( new LocationData( name, street, city, latitude, longitude ) );
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
    catch (Exception exp) {
      exp.printStackTrace();
    }
		
		return;
	}
	
	/**
	 * Returns "" for an element with no text, in which case the parser is already on its end tag;
	 * otherwise nextTag moves past the text to the end tag.
	 */
	private String readText( XmlPullParser parser ) throws IOException, XmlPullParserException
	{
		String result = "";
		
		if ( parser.next() == XmlPullParser.TEXT )
		{
			result = parser.getText();
			parser.nextTag();
		}
		
		return result;
	}
	
	/**
	 * Must be called on a start tag, and returns on its matching end tag.
	 */
	private void skip( XmlPullParser parser ) throws XmlPullParserException, IOException 
	{
	    if ( parser.getEventType() != XmlPullParser.START_TAG ) throw new IllegalStateException();
	    
	    // Depth counts open elements: for <a><b/></a> it goes 1, 2, 1, 0 and stops on </a>.
	    int depth = 1;
	    
	    while (depth != 0)
	    {
	        switch ( parser.next() )
	        {
	        	case XmlPullParser.END_TAG: depth--;
	        								break;
	        	case XmlPullParser.START_TAG: depth++;
	        								  break;
	        }
	    }
	 }
}
