/*
 * A separate frame that hosts a BrowserPanel given later through installBrowserPanel. Its File and
 * View menus hold actions that work on that panel's browser: toggle full screen, view source, open
 * developer tools, hide the window and raise the main frame. The browser actions read browserPanel
 * only when they are triggered, so installBrowserPanel must run before they are used. When shown,
 * the window hands focus to the browser panel once it is displayed, and application-modal dialogs
 * do not block it.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.HeadlessException;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.milenix.browser.BrowserPanel;
import net.milenix.component.JRememberedFrame;
import net.milenix.component.RememberedName;

import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrameIcons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Platform;

/**
 * Preview browser panel in separate window.
 *
 */
@RememberedName("Preview window")
public class JPreviewWindow extends JRememberedFrame {
    private BrowserPanel browserPanel;
	private final JMenuBar menuBar = new JMenuBar();
	/**
	 * Labels are translated once, at construction.
	 */
	private final JMenu fileMenu = new JMenu(Msg.get("ui.fileMenu"));
    private final JMenu viewMenu = new JMenu(Msg.get("ui.view"));
    private final JMenu developerMenu = new JMenu(Msg.get("ui.developer"));
    private final Action fullScreenAction = new AbstractAction(
            Msg.get("ui.enterFullScreen")) {
        {
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0));    
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Toggles, reading the browser's current state each time.
            browserPanel.getBrowserPane().getBrowser().setFullScreen(
                    !browserPanel.getBrowserPane().getBrowser().isFullScreen());
        }
    };
    private final Action viewSourceAction = new AbstractAction(Msg.get("ui.viewSource")) {
        {
            // The menu shortcut mask is the platform's (Ctrl, or Command on macOS), combined with
            // Alt.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_U,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK));
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            browserPanel.getBrowserPane().getBrowser().viewSource();
        }
    };
    private final Action developerToolsAction = new AbstractAction(Msg.get("ui.developerTools")) {
        {
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_I,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK));
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            browserPanel.getBrowserPane().getBrowser().openDeveloperTools();
        }
    };
    private final Action closeWinAction = new AbstractAction(Msg.get("ui.closeWindow")) {
        {
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), false));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Only hides the frame; the frame and its browser panel stay for the next
            // setVisible(true).
            setVisible(false);
        }
    };
    private final Action showMainWindow = new AbstractAction(Msg.get("ui.showMainWindow")) {
        {
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Raises the application's main frame, which stays open under this window.
            MileNixContext.getInstance().getFrame().toFront();
        }
    };

    /**
     * Creates the preview window
     */
    public JPreviewWindow() throws HeadlessException {
        super(Msg.get("ui.preview"));
        init();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if(visible) {
            // Let the frame be displayed first,
            // then after that give the focus to the browser panel.
            SwingUtilities.invokeLater(
                    ()-> {
                        browserPanel.requestFocus();
                    }
            );
        }
    }
    
    private void init() {
        setIconImages(MileNixFrameIcons.getInstance().getWindowIcons());
        
            // Use heavyweight popups, except on Mac
            if(!Platform.isMac()) {
                // A global Swing setting: from here on, every popup in the application is
                // heavyweight, so popups can appear above heavyweight components.
                JPopupMenu.setDefaultLightWeightPopupEnabled(false);
            }
		fileMenu.add(closeWinAction);
		viewMenu.add(showMainWindow);
        viewMenu.add(fullScreenAction);
        developerMenu.add(viewSourceAction);
        developerMenu.add(developerToolsAction);
        viewMenu.add(developerMenu);
		menuBar.add(fileMenu);
        menuBar.add(viewMenu);
		setJMenuBar(menuBar);
        // Don't get blocked by modal dialogs of the application
        setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
    }
    
    void installBrowserPanel(BrowserPanel browserPanel) {
        this.browserPanel = browserPanel;
        // Only the first panel is added to the content pane; later calls change only which panel
        // the actions act on.
        if(getContentPane().getComponentCount()==0) {
            getContentPane().add(browserPanel, BorderLayout.CENTER);
            validate();
        }
    }
    
    /**
     * AWT menu and menu item with a font slightly larger than the Swing menu font.
     */
    static class MyMenu extends Menu {
        public MyMenu(String label) throws HeadlessException {
            super(label);
            // Copies the Swing menu font, then enlarges it by 2 points; for example, 12 pt becomes
            // 14 pt.
            setFont((new JMenu()).getFont());
            setFont(getFont().deriveFont(getFont().getSize() + 2f));
        }
    }

    static class MyMenuItem extends MenuItem {
        public MyMenuItem(String label) throws HeadlessException {
            super(label);
            // Same font setup as MyMenu, using the Swing menu item font as the base.
            setFont((new JMenuItem()).getFont());
            setFont(getFont().deriveFont(getFont().getSize() + 2f));
        }
    }
}
