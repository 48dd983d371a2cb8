package se.dradedex.milenix;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import net.milenix.browser.WebBrowser;

/**
 * Swing component holding a {@link WebBrowser}: it shows the browser's view and passes focus on
 * to it.
 */
public class JWebBrowser extends JPanel {

    private final WebBrowser browser;

    public JWebBrowser(WebBrowser browser) {
        super(new BorderLayout());
        this.browser = browser;
        add(browser.getView(), BorderLayout.CENTER);
    }

    public WebBrowser getBrowser() {
        return browser;
    }

    @Override
    public void requestFocus() {
        browser.getView().requestFocus();
    }

    @Override
    public boolean requestFocusInWindow() {
        return browser.getView().requestFocusInWindow();
    }
}
