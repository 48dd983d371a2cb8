package se.dradedex.component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * A toggle button showing only its icons: no border, no background and no focus ring. It can
 * have another tooltip while selected.
 */
public class JPlainToggleButton extends JToggleButton {
    private String toolTipText;
    private String selectedToolTipText;

    public JPlainToggleButton(Icon icon) {
        super(icon);
        init();
    }

    public JPlainToggleButton(Icon icon, Icon rolloverIcon) {
        super(icon);
        setRolloverIcon(rolloverIcon);
        init();
    }

    private void init() {
        setBorder(BorderFactory.createEmptyBorder());
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setOpaque(false);
        setRolloverEnabled(true);
        addItemListener(e -> updateToolTip());
    }

    @Override
    public void setToolTipText(String text) {
        toolTipText = text;
        updateToolTip();
    }

    /**
     * Sets the tooltip shown while the button is selected; without one the normal tooltip shows.
     */
    public void setSelectedToolTipText(String text) {
        selectedToolTipText = text;
        updateToolTip();
    }

    private void updateToolTip() {
        super.setToolTipText(isSelected() && selectedToolTipText != null ? selectedToolTipText : toolTipText);
    }
}
