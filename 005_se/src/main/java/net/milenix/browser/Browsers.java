package net.milenix.browser;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;

/**
 * The browser, if any, associated with GUI components.
 */
public class Browsers {

    private Browsers() {}

    /**
     * Creates a new, empty WebBrowser.
     */
    public static WebBrowser create() {
        return new JcefBrowser();
    }

    /**
     * Disposes the WebBrowsers kept as client property of {@code root} and of all components inside it.
     *
     * @param root the component to start from
     */
    public static void disposeAll(Component root) {
        // Only a JComponent's client property stored under the WebBrowser.class key is checked.
        // The whole tree is walked depth first, so a parent's browser is disposed before its
        // children's.
        if (root instanceof JComponent j) {
            Object o = j.getClientProperty(WebBrowser.class);
            if (o instanceof WebBrowser b) {
                b.dispose();
            }
        }
        if (root instanceof Container container) {
            for (Component c : container.getComponents()) {
                disposeAll(c);
            }
        }
    }

}
