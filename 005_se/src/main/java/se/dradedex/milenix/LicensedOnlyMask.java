package se.dradedex.milenix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Keeps the settings of a window that need a valid licence masked while the licence isn't valid:
 * each component whose client property {@link #LICENSED_ONLY} is true is disabled, and a click on
 * it tells about the free version. The window is checked again each time it is activated, so
 * settings added later, such as a skin's, are masked too, and whenever the licence changes.
 */
public class LicensedOnlyMask {

  /**
   * Client property marking a component as a licensed-only setting.
   */
  public static final String LICENSED_ONLY = "licensedOnly";

  private final Window window;
  private final MouseListener freeVersionInfo = new MouseAdapter() {
    @Override
    public void mouseClicked(MouseEvent e) {
      if (!isLicenseValid()) {
        new FreeVersionDialogs(MileNixContext.getInstance()).showOnSettings();
      }
    }
  };

  public LicensedOnlyMask(Window window) {
    this.window = window;
    window.addWindowListener(new WindowAdapter() {
      @Override
      public void windowActivated(WindowEvent e) {
        apply();
      }
    });
    MileNixContext.getInstance().getLicenseManager().addPropertyChangeListener(evt -> SwingUtilities.invokeLater(this::apply));
    apply();
  }

  private static boolean isLicenseValid() {
    return MileNixContext.getInstance().getLicenseManager().isLicenseValid();
  }

  private void apply() {
    apply(window, isLicenseValid());
  }

  private void apply(Component c, boolean licensed) {
    if (c instanceof JComponent jc && Boolean.TRUE.equals(jc.getClientProperty(LICENSED_ONLY))) {
      jc.setEnabled(licensed);
      jc.removeMouseListener(freeVersionInfo);
      if (!licensed) {
        jc.addMouseListener(freeVersionInfo);
      }
    }
    if (c instanceof Container container) {
      for (Component child : container.getComponents()) {
        apply(child, licensed);
      }
    }
  }
}
