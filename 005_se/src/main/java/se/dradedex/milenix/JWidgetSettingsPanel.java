package se.dradedex.milenix;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import se.dradedex.component.ControlPanel;

/**
 * About the widgets shown on the album's pages (comments, sharing and the like), which come from
 * the widget service. Without a valid licence they are always on; with one, they are turned on and
 * off with the widget support setting (Advanced, Metadata).
 */
public class JWidgetSettingsPanel extends ControlPanel {

    /**
     * Set once at construction and never replaced.
     */
    private final MileNixContext context;
    private final JLabel state = new JLabel();

    public JWidgetSettingsPanel(MileNixContext context) {
        this.context = context;
        add("hfill", new JHtmlBox(Msg.get("ui.widgetsInfo")));
        add("p", state);
        showState();
        context.getLicenseManager().addPropertyChangeListener(evt -> SwingUtilities.invokeLater(this::showState));
    }

    private void showState() {
        boolean licensed = context.getLicenseManager().isLicenseValid();
        state.setText(Msg.get(licensed ? "ui.widgetsOptional" : "ui.widgetsAlwaysOn"));
        state.setIcon(licensed ? null : Icons.small("information"));
    }
}
