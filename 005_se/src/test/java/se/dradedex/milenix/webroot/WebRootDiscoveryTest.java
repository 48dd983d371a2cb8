/*
 * Lays out an FTP root with public_html and www, serves public_html over a local HttpServer and
 * runs an embedded FTP server on the same root. findNow with a connected UploadBean must pick
 * public_html, mark the account verified and leave that folder as it was. The finally block closes
 * the connection and both servers, so a failed assertion still frees the ports.
 */
package se.dradedex.milenix.webroot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.AccountProfile;
import se.dradedex.milenix.UploadBean;
import se.dradedex.milenix.UploadBeanTest;

/**
 * Finding the web root of an FTP account: the folder of the server that the account's website
 * serves, checked with a probe file fetched over HTTP.
 */
class WebRootDiscoveryTest {

    @TempDir
    Path root;

    @Test
    void findsTheFolderTheSiteServesAndLeavesNoProbe() throws Exception {
        Path site = Files.createDirectories(root.resolve("public_html"));
        Files.writeString(site.resolve("index.html"), "home");
        // Looks more like a web root, but the site isn't served from it
        Files.createDirectories(root.resolve("www"));
        // www holds an index page and wp-config.php, so picking by file names alone would choose
        // it.
        Files.writeString(root.resolve("www/index.html"), "old");
        Files.writeString(root.resolve("www/wp-config.php"), "");
        // Port 0 lets the system choose a free port, read back later for the web root URL.
        HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/", exchange -> {
            // Only files under public_html are served, so a probe written anywhere else is never
            // found over HTTP.
            Path f = site.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(f) ? Files.readAllBytes(f) : new byte[0];
            // A missing or empty file gives 404 with no body (-1); only a found file with content
            // gets 200.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        web.start();
        int port = UploadBeanTest.freePort();
        FtpServerFactory factory = UploadBeanTest.ftpServer(root, port);
        FtpServer ftp = factory.createServer();
        ftp.start();
        AccountProfile account = new AccountProfile("site");
        account.setFtpServer("localhost");
        account.setFtpPort(port);
        account.setFtpUser("user");
        account.setFtpPassword("secret");
        // The account's website, where the probe is fetched after being uploaded.
        account.setWebRootURL("http://localhost:" + web.getAddress().getPort() + "/");
        UploadBean bean = new UploadBean();
        bean.setAccountProperties(account);
        try {
            bean.connect();
            // Checked before findNow, with no FTP web root directory set on the account.
            assertTrue(WebRootDiscovery.isNeeded(account));

            WebRootDiscovery.findNow(account, bean);

            assertEquals("public_html", account.getFtpWebRootDirectory());
            assertTrue(account.isVerified());
            try (var files = Files.list(site)) {
                // public_html holds only index.html again, so the probe was removed after the
                // check.
                assertEquals(List.of(site.resolve("index.html")), files.toList());
            }
        } finally {
            bean.close();
            ftp.stop();
            web.stop(0);
        }
    }
}
