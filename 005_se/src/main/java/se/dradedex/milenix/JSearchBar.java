/*
 * Shows a dimmed full-window overlay on the frame's layered pane with one large search field in
 * it. activate places the panel on the popup layer and shows it; each show rebuilds the search
 * providers and remembers who had focus. Losing field focus, clicking the dim area, pressing
 * Escape or accepting a result hides it, and hiding hands focus back to the remembered component.
 */
package se.dradedex.milenix;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.FocusManager;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.dradedex.component.JIconTextField;
import se.dradedex.component.search.AlbumObjectTarget;
import se.dradedex.component.search.ProjectTarget;
import se.dradedex.component.search.SearchSupport;
import se.dradedex.component.search.Target;
import se.dradedex.component.search.UITarget;
import se.dradedex.util.LambdaAction;

public class JSearchBar extends JPanel {

    final private MileNixFrame window;

    private JIconTextField searchField = new JIconTextField(16);

    private JLayeredPane layeredPane() {
        return window.getLayeredPane();
    }

    private SearchSupport searchSupport;

    private Component lastFocusOwner;

    public JSearchBar(final MileNixFrame window) {
        super();
        this.window = window;
        // The overlay tracks the layered pane's size so it always covers the whole window.
        setBounds(layeredPane().getBounds());
        window.getLayeredPane().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent e) {
                setBounds(layeredPane().getBounds());
            }
        }
        );
        // Black at alpha 128 is half transparent; the panel is non-opaque so what lies beneath is
        // painted first and paintComponent lays this tint over it.
        setBackground(new Color(0, 0, 0, 128));
        setOpaque(false);
        // The 80-pixel top border pushes the field down from the window's top edge.
        setBorder(BorderFactory.createEmptyBorder(80, 0, 0, 0));

        searchField.setIcon(Icons.toolbar("btn-view"));
        searchField.setFont(searchField.getFont().deriveFont(20f));
        searchField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                setVisible(false);
            }
        });
        // A press on the dim area outside the field closes the overlay.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                setVisible(false);
            }
        });
        searchField.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), new LambdaAction<>(() -> setVisible(false)));
        searchSupport = new SearchSupport(searchField) {
            @Override
            protected void acceptedListItem(InputEvent ie, Target selected) {
                // Hiding first returns focus to the previous owner; the selection is then handled
                // on a later event so it acts on that restored state.
                JSearchBar.this.setVisible(false);
                // Handle the selection after the search bar has been hidden
                SwingUtilities.invokeLater(() -> {
                    super.acceptedListItem(ie, selected);
                });
            }
        };

        add(searchField);
        validate();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        FocusManager mgr = FocusManager.getCurrentManager();
        if (visible) {
            // Providers are rebuilt on every show; album objects are searchable only when indexing
            // is enabled.
            searchSupport.setProviders(new ArrayList<>());
            searchSupport.addProvider(new UITarget.Provider(window.mainSettingsPanel));
            searchSupport.addProvider(new UITarget.Provider(window.settingsWindow));
            searchSupport.addProvider(new UITarget.Provider(window.preferencesWindow));
            searchSupport.addProvider(new UITarget.Provider(window.shareWindow));
            searchSupport.addProvider(new UITarget.Provider(window.publishWizard));
            searchSupport.addProvider(new ProjectTarget.Provider());
            if (Config.getConfig().isIndexAlbumObjects()) {
                searchSupport.addProvider(new AlbumObjectTarget.Provider());
            }
            // Recorded before the field takes focus so it can be restored on hide.
            lastFocusOwner = mgr.getFocusOwner();
            searchField.requestFocusInWindow();
        } else {
            if (lastFocusOwner != null) {
                lastFocusOwner.requestFocusInWindow();
            }
        }
    }

    /**
     * Fills with the translucent background itself, since a non-opaque panel gets no background
     * painted by Swing.
     */
    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    public void activate() {
        // Removing first keeps the panel from being added twice when activate is called again.
        layeredPane().remove(this);
        layeredPane().add(this, JLayeredPane.POPUP_LAYER);
        setVisible(true);
    }

}
