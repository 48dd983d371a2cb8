package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import se.dradedex.component.ShadowBorder;

public class JPreviewPanel extends JPanel {

    JLabel imageLabel = new JLabel();

    private final JPanel imageLabelPanel = new JPanel(new BorderLayout());

    private String text;

    // When non-null, the image panel is placed at this position (relative to this panel, kept inside
    // its bounds) and the image is shown unscaled. When null the image is scaled down to fit.
    private Point near;

    // Space kept clear from the left edge when scaling the image to fit.
    private int leftLimit;

    static final int SHADOW_AND_LINE = 12;

    public JPreviewPanel() {
        super();
        try {
            init();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() throws Exception {
        setOpaque(false);
        setFocusable(false);
        imageLabel.setFocusable(false);
        imageLabel.setBorder(createImageBorder());
        imageLabel.setToolTipText("");
        imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        imageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        imageLabel.setText(Msg.get("edit.loadingPreviewInfo"));

        setLayout(new BorderLayout());
        // The right inset of SHADOW_AND_LINE leaves room for the image border's shadow and line.
        // fit() subtracts this inset again, together with leftLimit.
        setBorder(BorderFactory.createEmptyBorder(56, 0, 0, SHADOW_AND_LINE));
        imageLabelPanel.setOpaque(false);
        imageLabelPanel.add(imageLabel, BorderLayout.NORTH);
        add(imageLabelPanel, BorderLayout.EAST);
    }

    public void setImage(ImageIcon ii) {
        setImage(ii, null);
    }

    // Shows the image at its actual size with the image panel placed at the given position (relative
    // to this panel), or, when at is null, scaled down as needed to fit the panel.
    public void setImage(ImageIcon ii, Point at) {
        near = at;
        // Scaling is computed once, from the panel size at this moment. Resizing later does not
        // rescale the icon until setImage is called again.
        imageLabel.setIcon(at == null ? fit(ii) : ii);
        imageLabel.setText("");
        revalidate();
        repaint();
    }

    @Override
    public void doLayout() {
        // BorderLayout places the image panel first. With a position set, that placement is then
        // overridden.
        super.doLayout();
        if (near != null) {
            Dimension d = imageLabelPanel.getPreferredSize();
            // Clamps the requested position so the image panel stays inside this panel, for
            // example width 500, image 200, near.x 400 gives x 300. When the image is wider than
            // the panel, max(0) pins it to the left edge.
            int x = Math.max(0, Math.min(near.x, getWidth() - d.width));
            int y = Math.max(0, Math.min(near.y, getHeight() - d.height));
            imageLabelPanel.setBounds(x, y, d.width, d.height);
        }
    }

    // Keep this much space clear from the left edge of the panel when scaling the image to fit.
    public void setLeftLimit(int x) {
        leftLimit = Math.max(0, x);
    }

    static Border createImageBorder() {
        return BorderFactory.createCompoundBorder(new ShadowBorder(), BorderFactory.createLineBorder(new Color(0x333333)));
    }

    // Scales the image down to fit within the visible area, if necessary.
    private ImageIcon fit(ImageIcon ii) {
        // Before the panel has been laid out it has no width, so the image is returned unscaled.
        if (ii == null || getWidth() <= 0)
            return ii;
        Insets in = getInsets();
        // For example, width 800, right inset 12, leftLimit 100 and shadow 12 leave 676 pixels.
        // The left inset is not subtracted.
        return scaledToFit(ii, getWidth() - in.right - leftLimit - SHADOW_AND_LINE, getHeight() - in.top - in.bottom - SHADOW_AND_LINE);
    }

    // Scales the image down, keeping the aspect ratio, to fit within maxWidth x maxHeight - only when
    // it doesn't already fit. The scaling is done when painting, so the underlying image isn't
    // resampled. Returns the icon as-is when it is null, when the bounds are not positive,
    // or when the image already fits.
    static ImageIcon scaledToFit(ImageIcon ii, int maxWidth, int maxHeight) {
        if (ii == null)
            return null;
        int w = ii.getIconWidth(), h = ii.getIconHeight();
        if (maxWidth <= 0 || maxHeight <= 0 || (w <= maxWidth && h <= maxHeight))
            return ii;
        // For example, 2000x1000 into 676x400 gives scale min(0.338, 0.4), so 676x338. The smaller
        // ratio keeps both sides within bounds.
        double scale = Math.min((double)maxWidth / w, (double)maxHeight / h);
        // The 1-pixel minimum keeps very thin images from collapsing to zero size.
        final int nw = Math.max(1, (int)(w * scale)), nh = Math.max(1, (int)(h * scale));
        return new ImageIcon(ii.getImage()) {
            @Override
            public int getIconWidth() {
                return nw;
            }
            @Override
            public int getIconHeight() {
                return nh;
            }
            @Override
            public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
                // Drawing on a copy keeps the rendering hints from leaking into the caller's
                // Graphics.
                Graphics2D g2 = (Graphics2D)g.create();
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2.drawImage(getImage(), x, y, nw, nh, c);
                g2.dispose();
            }
        };
    }
    
    public void setText(String s) {
    	// Clearing the position lets doLayout fall back to the BorderLayout placement.
    	near = null;
        // Renders the text into an image shown as the label's icon
        Image image = createImage(280, 100);
        if (image != null) {
            Graphics g = image.getGraphics();
            FontMetrics fm = g.getFontMetrics();
            Rectangle2D strBounds = fm.getStringBounds(s, g);
            // The text is centred horizontally on x=150, with its baseline a quarter of the font
            // height below y=50.
            g.drawString(s, 150 - (int) (strBounds.getWidth() / 2), 50 + fm.getHeight() / 4);
            g.dispose();
            imageLabel.setIcon(new ImageIcon(image));
            imageLabel.setText("");
        }
    }
    
}
