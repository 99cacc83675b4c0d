package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stands for the VIN picture service: GET /picserv/image-urls-vin-api/v1/&lt;VIN&gt; answers the list of
 * pictures of that car as XML, one &lt;picture size view uri/&gt; per image, with no white space between
 * the elements. The table is the folder stubs/server/www/&lt;host&gt;/picserv/images/&lt;VIN&gt;/, one file
 * &lt;view&gt;_&lt;size&gt;.png per picture (size 2 normal, 3 high-res screens, 5 hi-res); the uri points at
 * that file. An unknown VIN gives 404.
 */
final class PictureService {

    private PictureService() {
    }

    static void pictures(HttpExchange ex) throws IOException {
        String host = StubServer.host(ex);
        String vin = ex.getRequestURI().getPath().substring("/picserv/image-urls-vin-api/v1/".length());
        File dir = new File(StubServer.stubsDir(), "server/www/" + host + "/picserv/images/" + vin);
        String[] files = vin.matches("[A-Z0-9]{17}") ? dir.list((d, name) -> name.matches("[^_]+_\\d\\.png")) : null;
        if (files == null || files.length == 0) {
            StubServer.send(ex, 404, "text/plain", ("unknown VIN " + vin).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Arrays.sort(files);
        String scheme = ex instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
        StringBuilder xml = new StringBuilder("<Vin>");
        for (String f : files) {
            String view = f.substring(0, f.lastIndexOf('_'));
            String size = f.substring(f.lastIndexOf('_') + 1, f.lastIndexOf('.'));
            xml.append("<picture size=\"").append(size).append("\" view=\"").append(view)
                    .append("\" uri=\"").append(scheme).append("://").append(host)
                    .append("/picserv/images/").append(vin).append('/').append(f).append("\"/>");
        }
        xml.append("</Vin>");
        StubServer.send(ex, 200, "application/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }
}
