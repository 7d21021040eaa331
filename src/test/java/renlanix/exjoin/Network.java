package renlanix.exjoin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Keeps the tests off the network: https goes nowhere but to a Modrinth version list served from
 * {@link #modrinthVersions}. The licence server is never reachable.
 */
public final class Network {
    /** The JSON that api.modrinth.com answers with; null makes it unreachable too. */
    public static volatile String modrinthVersions;

    static {
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws UnknownHostException {
                String body = modrinthVersions;
                if (!url.getHost().equals("api.modrinth.com") || body == null) throw new UnknownHostException(url.getHost());
                return new HttpURLConnection(url) {
                    @Override public int getResponseCode() { return 200; }
                    @Override public InputStream getInputStream() { return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)); }
                    @Override public void connect() {}
                    @Override public void disconnect() {}
                    @Override public boolean usingProxy() { return false; }
                };
            }
        });
    }

    private Network() {}

    public static void install() {}

    /** Waits up to 10 s for a line containing the text, calling tick meanwhile. */
    public static String await(List<String> out, String text, Runnable tick) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (String line : List.copyOf(out)) {
                if (line.contains(text)) return line;
            }
            tick.run();
            Thread.sleep(50);
        }
        return fail("no line with \"" + text + "\" in " + out);
    }
}
