// A stand-in https handler, chosen with -Djava.protocol.handler.pkgs=songserver: it opens every
// https URL as the same URL over http, so the http proxy settings send it to the stand-in song
// server (SongServer), which answers https://api.ipify.org/ with the caller's address.
package songserver.https;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return asHttp(url).openConnection();
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return asHttp(url).openConnection(proxy);
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }

    private static URL asHttp(URL url) throws MalformedURLException {
        // Unlike the JDK's handler, no TLS; a URL without a port connects to 80.
        return new URL("http", url.getHost(), url.getPort(), url.getFile());
    }
}
