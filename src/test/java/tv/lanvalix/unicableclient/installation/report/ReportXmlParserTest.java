/*
 * Checks that ReportXmlParser reads an older report layout, with street, city and coordinates as
 * separate location elements, into a Report whose sent-date string and LocationData fields match
 * the file.
 */
package tv.lanvalix.unicableclient.installation.report;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ReportXmlParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void legacyReportKeepsStreetCityAndCoordinatesApart() throws Exception {
        // The coordinates are one text with degree signs and hemisphere letters, which the parser
        // must split into a latitude of 48.1 and a longitude of 11.5.
        FileUtils.writeStringToFile(new File(folder.getRoot(), "old.xml"),
                "<installation date=\"01-02-2016 10:30\"><location><name>Home</name><street>Main St 1</street>"
                        + "<city>Munich</city><coordinates>48.1° N 11.5° E</coordinates></location></installation>", "UTF-8");

        Report report = new ReportXmlParser(folder.getRoot().getPath(), "old.xml", "UniCable Client").parse();

        LocationData location = report.getLocationData();
        assertEquals("01-02-2016 10:30", report.getSentDateString());
        assertEquals("Main St 1", location.getStreet());
        assertEquals("Munich", location.getCity());
        // The tolerance of 1e-9 allows for the text-to-double conversion.
        assertEquals(48.1, location.getLatitude(), 1e-9);
        assertEquals(11.5, location.getLongitude(), 1e-9);
    }
}
