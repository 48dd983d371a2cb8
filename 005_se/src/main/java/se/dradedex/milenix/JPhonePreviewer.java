package se.dradedex.milenix;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;

import net.milenix.component.JQRComponent;

import se.dradedex.net.NetUtil;
import se.dradedex.util.Debug;

public class JPhonePreviewer {

    public static void showDialog(Component parent, MileNixFrame window, String url) {
        // The string form turns a malformed URL into an unchecked exception instead of an error
        // dialog.
        try {
            showDialog(parent, window, new URL(url));
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Rewrites a 127.0.0.1 URL (as produced by the built-in preview server) to the local host address,
     * restarting the preview server so it can be reached from other devices.
     * URLs with any other host are returned unchanged. */
    static URL reachableURL(MileNixFrame window, URL url) throws Exception {
        if ("127.0.0.1".equals(url.getHost())) {
            // The host is cleared before the stop and start, so the restarted server uses the new
            // setting.
            window.previewServer.setHost(null);
            window.previewServer.stop();
            window.previewServer.start();
            // Protocol, port and file (path plus query) are kept; any fragment is dropped.
            url = new URL(url.getProtocol(), NetUtil.getLocalHostAddress(), url.getPort(), url.getFile());
        }
        return url;
    }

    public static void showDialog(Component parent, MileNixFrame window, URL url) {
        try {
            url = reachableURL(window, url);
            Tracer.getInstance().trace("phone previewer opened");
            JOptionPane.showMessageDialog(parent, new JQRComponent(url.toString()),
                    Msg.get("ui.phonePreviewer"), JOptionPane.PLAIN_MESSAGE);
        } catch (Exception ex) {
            // Failures, including those from restarting the preview server, are reported in an
            // error dialog.
            Debug.showErrorDialog(parent, ex);
        }
    }

}
