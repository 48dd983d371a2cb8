/*
 * Rebuilds a phone menu each time it opens. It asks the supplier for the album URL, rewrites it to
 * a host reachable from other devices, and fills the menu with a QR code component followed by
 * that component's actions. When there is no URL, the URL is not HTTP, or something fails, a
 * disabled note explains instead.
 */
package se.dradedex.milenix;

import java.net.URL;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import net.milenix.component.JQRComponent;

/**
 * Menu showing a QR code for the supplied URL plus the code's actions,
 * built on demand each time the menu is opened.
 */
class JPhoneMenu extends JMenu {
    private final MileNixFrame window;
    private final Supplier<URL> urlSupplier;

    JPhoneMenu(String text, MileNixFrame window, Supplier<URL> urlSupplier) {
        super(text);
        this.window = window;
        this.urlSupplier = urlSupplier;
        setIcon(Icons.small("smartphone"));
        addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                fill();
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
    }

    private void fill() {
        // Clears the previous build so items do not pile up across openings.
        removeAll();
        try {
            URL url = urlSupplier.get();
            if (url == null) {
                addNote(Msg.get("ui.makeAlbumFirst"));
                return;
            }
            // Accepts http and https; a file URL, for example, gets the note instead.
            if (!url.getProtocol().startsWith("http")) {
                addNote(Msg.get("ui.activateEmbeddedWebServer"));
                return;
            }
            //the 127.0.0.1 preview-server URL is rewritten via JPhonePreviewer.reachableURL
            //so the QR/share actions use a host the phone can reach
            JQRComponent qr = new JQRComponent(JPhonePreviewer.reachableURL(window, url).toString(), true);
            qr.setDialogParent(window);
            add(qr);
            addSeparator();
            for (Action a : qr.getCodeActions()) {
                add(a);
            }
            Tracer.getInstance().trace("phone menu opened");
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            // Shows the failure message as a note in the menu.
            addNote(ex.getMessage());
        }
    }

    private void addNote(String text) {
        // The fixed-width HTML wraps long messages; the item is disabled so it reads as text
        // rather than a command.
        JMenuItem note = new JMenuItem("<html><div style='width:220px'>" + text + "</div></html>");
        note.setEnabled(false);
        add(note);
    }
}
