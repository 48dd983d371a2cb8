package net.milenix.browser;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.event.HierarchyEvent;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import se.dradedex.explorer.JPreviewWindow;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.JWebBrowser;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.util.LambdaAction;

/**
 * Shows the album's preview page in a browser from {@link Browsers#create()}, with back, forward,
 * refresh and open in the system browser. Each time the panel is shown it loads the preview of the
 * current project. The browser is created on first use and again after {@link #dispose()}.
 */
public class BrowserPanel extends JPanel {

    private final MileNixContext context;
    private final JPreviewWindow previewWindow;
    private JWebBrowser browserPane;
    private final JLabel address = new JLabel();

    private final Action backAction = new LambdaAction<>(Msg.get("ui.back"), () -> getBrowserPane().getBrowser().goBack());
    private final Action forwardAction = new LambdaAction<>(Msg.get("ui.forward"), () -> getBrowserPane().getBrowser().goForward());
    /**
     * Loads the current project's preview again, or the page it now points to.
     */
    public final Action refreshAction = new LambdaAction<>(Msg.get("ui.refresh"), this::showPreview);
    private final Action openExternallyAction = new LambdaAction<>(Msg.get("ui.openInBrowser"), () -> {
        try {
            BrowserLauncher.openURL(getBrowserPane().getBrowser().getLocation());
        } catch (IOException ex) {
            Logger.getLogger("milenix").log(Level.WARNING, "Can't open the preview in the system browser", ex);
        }
    });

    public BrowserPanel(MileNixContext context, JPreviewWindow previewWindow) {
        super(new BorderLayout());
        this.context = context;
        this.previewWindow = previewWindow;
        backAction.putValue(Action.SMALL_ICON, Icons.small("btn-back"));
        forwardAction.putValue(Action.SMALL_ICON, Icons.small("btn-forward"));
        refreshAction.putValue(Action.SMALL_ICON, Icons.small("btn-refresh"));
        openExternallyAction.putValue(Action.SMALL_ICON, Icons.small("open-in-browser"));
        backAction.setEnabled(false);
        forwardAction.setEnabled(false);
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(backAction).setHideActionText(true);
        toolBar.add(forwardAction).setHideActionText(true);
        toolBar.add(refreshAction).setHideActionText(true);
        toolBar.addSeparator();
        toolBar.add(address);
        toolBar.add(Box.createHorizontalGlue());
        toolBar.add(openExternallyAction).setHideActionText(true);
        add(toolBar, BorderLayout.NORTH);
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                showPreview();
            }
        });
    }

    /**
     * @return the pane holding the browser, created if there is none
     */
    public JWebBrowser getBrowserPane() {
        if (browserPane == null) {
            WebBrowser browser = Browsers.create();
            browserPane = new JWebBrowser(browser);
            browser.canGoBackProperty().addListener((o, old, can) -> backAction.setEnabled(can));
            browser.canGoForwardProperty().addListener((o, old, can) -> forwardAction.setEnabled(can));
            browser.locationProperty().addListener((o, old, location) -> address.setText(location));
            browser.titleProperty().addListener((o, old, title) -> previewWindow.setTitle(
                    Msg.get("ui.preview") + (title != null && !title.isEmpty() ? " - " + title : "")));
            add(browserPane, BorderLayout.CENTER);
            revalidate();
        }
        return browserPane;
    }

    /**
     * Loads the preview page of the current project, or reloads it if it is already shown.
     */
    private void showPreview() {
        WebBrowser browser = getBrowserPane().getBrowser();
        URL url = context.getFrame().getPreviewURL();
        if (url == null) {
            browser.loadContent("<html><body><p>" + Msg.get("ui.makeAlbumFirst") + "</p></body></html>");
        } else if (url.toExternalForm().equals(browser.getLocation())) {
            browser.reloadIgnoringCache();
        } else {
            browser.load(url.toExternalForm());
        }
    }

    @Override
    public void requestFocus() {
        getBrowserPane().requestFocus();
    }

    /**
     * Closes the browser. The next use creates a new one.
     */
    public void dispose() {
        if (browserPane != null) {
            remove(browserPane);
            browserPane.getBrowser().dispose();
            browserPane = null;
            backAction.setEnabled(false);
            forwardAction.setEnabled(false);
            address.setText("");
        }
    }
}
