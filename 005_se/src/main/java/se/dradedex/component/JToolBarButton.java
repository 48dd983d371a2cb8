package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import se.dradedex.util.Platform;

/**
 * Consistent Aqua-like flat buttons on toolbar 
 */
@SuppressWarnings("serial")
public class JToolBarButton extends JButton {

    /**
     * Height of the widgets in the top bar of the main window, so that they line up.
     */
    public static final int TOP_BAR_HEIGHT = 28;

    private boolean showLabel = true;
    private boolean hoverStyle = false; // false = border and fill at all times, true = flat until hovered
    private MouseListener hoverListener;

    public JToolBarButton() {
        setRolloverIcon(null);
        init();
    }
    
    public JToolBarButton(Icon icon) {
        super(icon);
        init();
    }

    public JToolBarButton(String text) {
        super(text);
        init();
    }
    
    public JToolBarButton(String text, Icon icon) {
        super(text, icon);
        init();
    }
    
    public JToolBarButton(Action action) {
        super(action);
        init();
    }
    
    /**
     * showLabel is set before setAction because setAction applies the action's name through the
     * overridden setText.
     */
    public JToolBarButton(Action action, boolean showLabel) {
        // An action can ask for its label with the value "JToolBarButton.showLabel"
        this.showLabel = showLabel || Boolean.TRUE.equals(action.getValue("JToolBarButton.showLabel"));
        this.setAction(action);
        init();
    }
    
    /**
     * Get the "hover style" property for this button.
     * If this property is true the button will be plain rectangular 
     * until the mouse pointer enters the button, at which time
     * an appropriate painted border is drawn around the button.
     * If false, the button will be drawn with borders and fill
     * at all times.
     *
     * @return the value of the hover style property
     * @see #setHoverStyle
     */    
    public boolean isHoverStyle() {
        return hoverStyle;
    }

    /**
     * Set the "hover style" property for this button.
     * If this property is true the button will be plain rectangular 
     * until the mouse pointer enters the button, at which time
     * an appropriate painted border is drawn around the button.
     * If false, the button will be drawn with borders and fill
     * at all times.
     *
     * @param b value for hover style property
     * @see #isHoverStyle
     */    
    public void setHoverStyle(boolean b) {
        hoverStyle = b;
        // Border and fill are off only in hover style, where the mouse listener turns them on
        // while the pointer is over the button.
        setBorderPainted(!hoverStyle);
        setContentAreaFilled(!hoverStyle);
        
        if ( hoverStyle ) {
            addMouseListener(hoverListener);
        } else {
            removeMouseListener(hoverListener);
        }
    }
    
    /**
     * Is the button placed inside a toolbar?
     * 
     * @return true if any ancestor is a JToolBar
     */
    protected boolean isOnToolbar() {
        // Every ancestor is checked, not only the direct parent.
        for (Component parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof JToolBar) {
                return true;
            }
        }
        return false;
    }
    
    private void init() {
        
        if(Platform.isMac()) {
            // On Mac the button is not focusable, uses the segmented textured look, and has a font
            // 2 points smaller than the default button font, for example 13 becomes 11.
            setFocusable(false);
            putClientProperty("JButton.buttonType", "segmentedTextured");
            putClientProperty("JButton.segmentPosition", "only");
            Font font = (Font)UIManager.getDefaults().get("Button.font");           
            setFont(font.deriveFont(font.getSize2D() - 2.0f));
        } else {
            setMargin(new Insets(1, 2, 1, 3));
        }
        
        hoverListener = new MouseAdapter() {
            public void mouseEntered(MouseEvent evt) {
                setBorderPainted(true);
                setContentAreaFilled(true);
            }

            public void mouseExited(MouseEvent evt) {
                setBorderPainted(false);
                setContentAreaFilled(false);
            }
        };       
        // Applies the initial border and fill state and attaches or removes the hover listener to
        // match.
        setHoverStyle(hoverStyle);
    }
    
    @Override
    public void setText(String text) {
        // With labels hidden, the text becomes the tooltip instead.
        if( showLabel ) {
            super.setText(text);
        } else {
            setToolTipText(text);
        }
    }
    
    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;

        // When disabled, an opaque background is filled at full strength. Everything the button
        // then paints is drawn at 50% alpha, so it looks faded.
        if (!isEnabled()) {
            if (isOpaque()) {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
        }

        // A colour in the client property "JToolBarButton.fill" highlights the button
        Object fill = getClientProperty("JToolBarButton.fill");
        if (fill instanceof Color) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor((Color) fill);
            g.fillRoundRect(0, 0, getWidth(), getHeight(), 12, 12);
        }

        super.paintComponent(g);
    }

    /**
     * Action with support for rollover icon
     */
    @Override
    public void setAction(final Action action) {
        super.setAction(action);
        setPropertiesFromAction(action);
    }

    // The rollover icon is read again whenever any property of the action changes.
    @Override
    protected void actionPropertyChanged(Action action, String propertyName) {
        super.actionPropertyChanged(action, propertyName);
        setPropertiesFromAction(action);
    }

    @Override
    protected void configurePropertiesFromAction(Action action) {
        super.configurePropertiesFromAction(action);
        setPropertiesFromAction(action);
    }
    
    protected void setPropertiesFromAction(Action action) {
        if (action == null) {
            return;
        }
        Icon rolloverIcon = (Icon)action.getValue("rolloverIcon");
        // An action with no "rolloverIcon" value leaves the current rollover icon unchanged.
        if (rolloverIcon != null) {
            setRolloverIcon(rolloverIcon);
        }
    }
}
