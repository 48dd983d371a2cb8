package net.milenix.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;
import javax.swing.JSlider;

import se.dradedex.component.JPlainButton;
import se.dradedex.milenix.Icons;

/**
 * A zoom slider with zoom out and zoom in buttons for the image of a zoom scroll pane: from fitting
 * the view to the full image size. It is enabled while the image is larger than the view.
 */
public class JZoomControlPanel extends JPanel {
    private static final double BUTTON_STEP = 0.25;
    private final JImageComponent image;
    private final JSlider slider = new JSlider(0, 100, 0);
    private boolean updating;

    public JZoomControlPanel(JZoomScrollPane scrollPane) {
        super(new BorderLayout(2, 0));
        this.image = scrollPane.getImageComponent();
        setOpaque(false);
        slider.setOpaque(false);
        slider.setFocusable(false);
        slider.setPreferredSize(new Dimension(100, slider.getPreferredSize().height));
        JPlainButton zoomOut = new JPlainButton(Icons.get("zoom-out", 12));
        JPlainButton zoomIn = new JPlainButton(Icons.get("zoom-in", 16));
        zoomOut.addActionListener(e -> image.changeZoomLevel(-BUTTON_STEP));
        zoomIn.addActionListener(e -> image.changeZoomLevel(BUTTON_STEP));
        add(zoomOut, BorderLayout.WEST);
        add(slider, BorderLayout.CENTER);
        add(zoomIn, BorderLayout.EAST);

        slider.addChangeListener(e -> {
            if (!updating) image.setZoomLevel(slider.getValue() / 100.0);
        });
        image.addPropertyChangeListener("zoomLevel", e -> update());
        image.addPropertyChangeListener("image", e -> update());
        image.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                update();
            }
        });
        update();
    }

    private void update() {
        updating = true;
        slider.setValue((int) Math.round(image.getZoomLevel() * 100));
        updating = false;
        boolean zoomable = image.getParent() != null && image.getParent().getWidth() > 0 && image.isZoomeable();
        for (Component c : getComponents()) {
            c.setEnabled(zoomable);
        }
    }
}
