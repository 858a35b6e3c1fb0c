package tv.lanvalix.unicableclient.db.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tv.lanvalix.unicableclient.StandInServers;

/**
 * Stand-in for the satellite DB download server (https://satdb.example/db-sat/satdb.xmz, read by
 * SatelliteDbDownloadService). It serves a satdb.xmz built from a satellite DB file: a zip holding
 * satdb.xml whose last 16 bytes are the trailer "VERSION:nn.mm" (the zip's comment), and answers
 * HEAD and GET with or without a byte range. The host name points here through the run's hosts
 * file (StandInServers); it listens for HTTPS on port 443 of the run's loopback address.
 */
public class SatDbServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final HttpsServer mServer;
    private final byte[] mXmz;

    public SatDbServer(Path satDbXml, String version) throws Exception {
        mXmz = buildXmz(Files.readAllBytes(satDbXml), version);
        mServer = StandInServers.bindHttps();
        mServer.createContext("/db-sat/satdb.xmz", this::serve);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    static byte[] buildXmz(byte[] satDbXml, String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("satdb.xml"));
            zip.write(satDbXml);
            zip.closeEntry();
            zip.setComment(String.format("%-16s", "VERSION:" + version));
        }
        return bytes.toByteArray();
    }

    private void serve(HttpExchange exchange) throws IOException {
        int from = 0;
        int to = mXmz.length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.matches()) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            status = 206;
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + mXmz.length);
        }
        int length = to - from + 1;
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(mXmz, from, length);
            }
        }
        exchange.close();
    }
}
