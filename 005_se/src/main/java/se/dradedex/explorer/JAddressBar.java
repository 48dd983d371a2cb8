/*
 * Shows the absolute path of the current album folder in a read-only text field, with back,
 * forward and parent-folder buttons on its left. A double-click opens that folder in the system
 * file browser through BrowserLauncher. With Alt or Shift held, it opens the folder that
 * AlbumSynchronizer.translate maps it to instead, and it beeps if the chosen folder does not
 * exist. A popup menu on the field offers the same open action for the current folder, without the
 * existence check.
 */
package se.dradedex.explorer;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import se.dradedex.component.JCleanToolBar;
import se.dradedex.component.JNiceTextField;
import se.dradedex.component.JToolBarButton;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumSynchronizer;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

public class JAddressBar extends JPanel {

  private MileNixExplorer context;
  private JTextField address = new JNiceTextField();
  private JPopupMenu menu = new JPopupMenu();
  private Action showInFilesystemAction = new AbstractAction(
      Msg.get("edit.showInFilesystem")) {

    @Override
    public void actionPerformed(ActionEvent e) {
      try {
        // Opens the current folder's file directly; unlike a double-click it neither checks that
        // the folder exists nor offers the translated folder.
        BrowserLauncher.openLocal(context.getCurrentFolder().getFile());
      } catch (IOException ex) {
        Debug.showErrorDialog(context, ex);
      }
    }
  };

  public JAddressBar(MileNixExplorer context) {
    this.context = context;
    address.setFont(MileNixFrame.H3_FONT);
    init();
  }

  private void init() {
    setLayout(new BorderLayout());

    address.setEditable(false);
    address.addMouseListener(new MouseAdapter() {

      @Override
      public void mousePressed(MouseEvent e) {
        // The popup trigger is checked on both press and release because platforms differ on which
        // of these two events reports it.
        if (e.isPopupTrigger()) {
          menu.show(e.getComponent(), e.getX(), e.getY());
        }
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
          menu.show(e.getComponent(), e.getX(), e.getY());
        }
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          try {
            File targetDir = null;
            // Alt or Shift picks the synchronized counterpart of the folder rather than the album
            // folder itself.
            if (e.isAltDown() || e.isShiftDown()) {
              targetDir = new AlbumSynchronizer(context.parent.engine).translate(context.getCurrentFolder());
            } else {
              targetDir = context.getCurrentFolder().getFile();
            }
            // A missing target only beeps, so the browser is never asked to open a path that does
            // not exist.
            if (!targetDir.exists()) {
              Toolkit.getDefaultToolkit().beep();
            } else {
              BrowserLauncher.openLocal(targetDir);
            }
          } catch (IOException ex) {
            Debug.showErrorDialog(context, ex);
          }
        }
      }
    });

    JCleanToolBar tb = new JCleanToolBar();
    tb.add(new JToolBarButton(context.backAction, false));
    tb.add(new JToolBarButton(context.forwardAction, false));
    tb.add(new JToolBarButton(context.parentFolderAction, false));

    add(tb, BorderLayout.WEST);
    add(address);

    menu.add(showInFilesystemAction);
  }

  public void setFolder(AlbumObject folder) {
    // A folder with an empty name shows a blank address instead of a path.
    if (folder.getName().length() > 0) {
      address.setText(folder.getFile().getAbsolutePath());
    } else {
      address.setText("");
    }
  }
}
