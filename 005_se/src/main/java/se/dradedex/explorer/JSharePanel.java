/*
 * Shows an uploaded album's title, address, picture and a code for its address, with buttons that
 * pass the address to mail, the clipboard and sharing sites. updateAlbumInformation stores the
 * address, title and picture address in fields, and each action reads them only when clicked, so
 * one set of actions serves whichever album was shown last. Until the first update the address is
 * null and every action does nothing. The picture is fetched on its own thread and handed back to
 * the event thread.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import edu.stanford.ejalbert.BrowserLauncher;

import net.milenix.component.JQRComponent;

import se.dradedex.component.JLinkLabel;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.LambdaAction;

/**
 * Shares the uploaded album: its address as link and code, and actions that hand it to e-mail
 * and to sharing sites.
 */
@SuppressWarnings("serial")
public class JSharePanel extends JPanel {

    private final MileNixContext context;

    /**
     * Null until updateAlbumInformation is called; from then on it holds the encoded form made
     * there.
     */
    private String albumURL;

    /**
     * Never null: it starts empty, and an update turns a null title into an empty one.
     */
    private String title = "";

    /**
     * Null when no picture path was given, which also leaves the media parameter out of the pin
     * address.
     */
    private String thumbnailURL;

    private final JLabel titleLabel = new JLabel("", SwingConstants.CENTER);

    private final JLabel thumbnail = new JLabel("", SwingConstants.CENTER);

    private final JLinkLabel link = new JLinkLabel("", "");

    private final JQRComponent qr = new JQRComponent();

    /**
     * URLEncoder encodes a space as a plus, which a mailto address doesn't read as a space, so
     * pluses in the subject become %20: a title "My trip" turns into "My+trip" and then
     * "My%20trip".
     */
    public final Action emailAction = share("ui.email", "email",
            () -> "mailto:?subject=" + encode(title).replace("+", "%20") + "&body=" + encode(albumURL));

    /** Copies the album's address, to be shared anywhere */
    public final Action milenixSharingAction = new LambdaAction<>(Msg.get("ui.copyLink"), () -> {
        // Nothing is copied before an album is shown, and the status line is only updated when the
        // main frame exists.
        if (albumURL != null) {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(albumURL), null);
            MileNixFrame frame = MileNixContext.getInstance().getFrame();
            if (frame != null) {
                frame.statusBar.setText(Msg.get("ui.linkCopied") + ": " + albumURL);
            }
        }
    });

    public final Action facebookAction = share("Facebook", "share-facebook",
            () -> "https://www.facebook.com/sharer/sharer.php?u=" + encode(albumURL));

    public final Action twitterAction = share("X", "share-x",
            () -> "https://twitter.com/intent/tweet?url=" + encode(albumURL) + "&text=" + encode(title));

    public final Action tumblrAction = share("Tumblr", "share-tumblr",
            () -> "https://www.tumblr.com/share/link?url=" + encode(albumURL) + "&name=" + encode(title));

    public final Action redditAction = share("Reddit", "share-reddit",
            () -> "https://www.reddit.com/submit?url=" + encode(albumURL) + "&title=" + encode(title));

    public final Action pinterestAction = share("Pinterest", "share-pinterest",
            () -> "https://www.pinterest.com/pin/create/button/?url=" + encode(albumURL)
                    + (thumbnailURL != null ? "&media=" + encode(thumbnailURL) : "") + "&description=" + encode(title));

    public JSharePanel(MileNixContext context) {
        super(new BorderLayout(0, 12));
        this.context = context;
        setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 6));
        milenixSharingAction.putValue(Action.SMALL_ICON, Icons.small("share-milenix"));

        JPanel top = new JPanel(new BorderLayout(0, 6));
        top.add(titleLabel, BorderLayout.NORTH);
        top.add(link, BorderLayout.SOUTH);
        link.setHorizontalAlignment(SwingConstants.CENTER);

        JPanel center = new JPanel(new GridLayout(1, 2, 24, 0));
        center.add(thumbnail);
        center.add(qr);

        // One row with zero columns gives each button an equal share of the width, in the order
        // listed below.
        JPanel buttons = new JPanel(new GridLayout(1, 0, 6, 0));
        for (Action a : new Action[] {emailAction, milenixSharingAction, facebookAction, twitterAction, tumblrAction, redditAction, pinterestAction}) {
            buttons.add(new JButton(a));
        }
        add(top, BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Null becomes an empty parameter, so a missing title gives "&text=" rather than the word
     * null.
     */
    private static String encode(String s) {
        return URLEncoder.encode(s != null ? s : "", StandardCharsets.UTF_8);
    }

    /**
     * A name starting with "ui." is a message key; any other is shown as it is. The address is
     * built only at click time, from the fields as they are then.
     */
    private Action share(String name, String icon, java.util.function.Supplier<String> address) {
        String text = name.startsWith("ui.") ? Msg.get(name) : name;
        LambdaAction<?> a = new LambdaAction<>(text, () -> {
            if (albumURL == null) {
                return;
            }
            try {
                Tracer.getInstance().trace("share", text);
                String s = address.get();
                // Mail addresses go to the desktop mail client; where mailing isn't supported
                // Desktop throws UnsupportedOperationException, which reaches the error dialog
                // like a bad URI or a failed launch.
                if (s.startsWith("mailto:")) {
                    java.awt.Desktop.getDesktop().mail(new URI(s));
                } else {
                    BrowserLauncher.openURL(s);
                }
            } catch (IOException | java.net.URISyntaxException | UnsupportedOperationException ex) {
                Debug.showErrorDialog(this, ex);
            }
        });
        a.putValue(Action.SMALL_ICON, Icons.small(icon));
        return a;
    }

    /**
     * Shows an uploaded album.
     *
     * @param thumbnailPath the path of the album's thumbnail within the album
     */
    public void updateAlbumInformation(String albumURL, String title, String thumbnailPath) {
        // The encoded address feeds the link target, the code, the picture address and every
        // action, while the label shows the address as passed in.
        this.albumURL = IO.urlEncode(albumURL);
        this.title = title != null ? title : "";
        this.thumbnailURL = thumbnailPath != null ? IO.combinePaths(this.albumURL, thumbnailPath) : null;
        titleLabel.setText(this.title);
        link.setURL(this.albumURL);
        link.setText(albumURL);
        qr.setUrl(this.albumURL);
        // The previous album's picture is cleared at once, so it isn't shown while the new one
        // loads.
        thumbnail.setIcon(null);
        // A local copy lets the callback see whether a later update replaced thumbnailURL; if one
        // did, this stale picture is dropped.
        String address = thumbnailURL;
        if (address != null) {
            new Thread(() -> {
                try {
                    // Loaded off the event thread; a malformed address throws
                    // MalformedURLException, an IOException, and leaves the panel without a
                    // picture.
                    ImageIcon icon = new ImageIcon(new URL(address));
                    SwingUtilities.invokeLater(() -> {
                        if (address.equals(thumbnailURL)) {
                            thumbnail.setIcon(icon);
                        }
                    });
                } catch (IOException ex) {
                    // The album is shared without its picture
                }
            }, "Share thumbnail").start();
        }
    }
}
