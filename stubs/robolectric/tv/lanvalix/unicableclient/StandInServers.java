package tv.lanvalix.unicableclient;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Binding of the local stand-in servers (SatDbServer, DropboxServer) on this machine. Each test
 * JVM takes a loopback address of its own, so that runs side by side don't meet, and writes there
 * the hosts file that the run gives the JVM (-Djdk.net.hosts.file in pom.xml), which points the
 * app's own host names at that address. The servers listen on the ports that the app's URLs name;
 * the HTTPS ones (bindHttps) share port 443 and the certificate of the run's trust store
 * (stubs/net/stand-in.p12), whose names cover all of these hosts.
 */
public class StandInServers {
    private static final String[] HOST_NAMES = {"satdb.example", "api.dropboxapi.com", "content.dropboxapi.com", "www.dropbox.com"};
    private static InetAddress sAddress;

    public interface Binder<S> {
        S bind(InetSocketAddress address) throws IOException;
    }

    public static synchronized <S> S bind(int port, Binder<S> binder) throws IOException {
        if (sAddress == null) {
            Random random = new Random();
            sAddress = InetAddress.getByAddress(new byte[]{127, (byte) random.nextInt(256), (byte) random.nextInt(256),
                    (byte) (2 + random.nextInt(250))});
            Files.writeString(Paths.get(System.getProperty("jdk.net.hosts.file")), "127.0.0.1 localhost\n"
                    + sAddress.getHostAddress() + " " + String.join(" ", HOST_NAMES) + "\n");
        }
        return binder.bind(new InetSocketAddress(sAddress, port));
    }

    public static HttpsServer bindHttps() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, new SecureRandom());
        HttpsServer server = bind(443, address -> HttpsServer.create(address, 0));
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }
}
