package tv.lanvalix.unicableclient;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;

/**
 * Binding of the local stand-in servers (SatDbServer, DropboxServer) to the port that the app's own
 * URL names on 127.0.0.1, where the run's hosts file (stubs/net/hosts) points the app's host names.
 * A port still held by another run is tried again for a while.
 */
public class StandInServers {
    public interface Binder<S> {
        S bind(InetSocketAddress address) throws IOException;
    }

    public static <S> S bind(int port, Binder<S> binder) throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                return binder.bind(new InetSocketAddress("127.0.0.1", port));
            } catch (BindException e) {
                if (attempt == 60) throw e;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }
}
