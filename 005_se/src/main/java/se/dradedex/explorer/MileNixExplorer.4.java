package se.dradedex.explorer;
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import net.milenix.views.View;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Attachments;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.MyDesktop;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;

public class MileNixExplorer extends JPanel implements PropertyChangeListener, ClipboardOwner {

    public final MileNixFrame parent;



    AlbumObject currentFolder;

    public JPanel notificationPanel;
    private JComponent notification;

    public JPanel rightPanel;

    public JExplorerPanel explorer;

    @Text("edit.paste")
    @Icon("16x16/paste.svg")
    public Action pasteAction;

    // Clipboard
    private Transferable clipboardContents;

    private void createView(View view, String suggestedName) {
        JComponent ui = view.getUserInterface(null, this);
        JOptionPane optPane = new JOptionPane(ui, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = optPane.createDialog(parent, Msg.get("ui.newView"));
        ContextHelp.getInstance().installHelpButton(dialog, ContextHelp.Corner.TOP_RIGHT);
        dialog.pack();
        dialog.setVisible(true);
        // Only the OK button yields Integer 0. Cancel or closing the dialog leaves a non-Integer
        // value, and no view is created.
        if (optPane.getValue() instanceof Integer && (Integer) optPane.getValue() == 0) {
            try {
                int insertIndex = explorer.findInsertIndex();
                AlbumObject ao = currentFolder.createView(view, insertIndex, suggestedName);
                MileNixObject jao = addJAO(insertIndex, ao);
                // Layout runs before the scroll so the new object's bounds are set. The scroll is
                // also deferred until pending layout events have run.
                explorer.validate();
                explorer.repaint();
                jao.setRenaming();
                SwingUtilities.invokeLater(() -> explorer.scrollRectToVisible(jao.getBounds()));
            } catch (IOException ex) {
                Debug.showErrorDialog(this, ex);
            }
        }
    }



    private void revealAttachment(Attachments.Type type) {
        // Acts on the single selected object only.
        MyDesktop.getDesktop().browseFileDirectory(explorer.selectionModel.getSingleSelected().ao.getAttachments().get(type));
    }

    private void deleteAttachements(Attachments.Type type) {
        // Let's first find out how many files will be deleted
        long count = explorer.objects().filter(jao -> jao.isSelected())
                .filter(jao -> jao.ao.getAttachments().isPresent(type))
                .count();
        explorer.listSelectedAlbumObjects(); // List all selected
        // No confirmation is asked when no selected object has this attachment, because nothing
        // would be removed.
        if (count > 0) {
            int answer = JOptionPane.showConfirmDialog(this, Msg.get("edit.deletePermanentlyInfo", count), Msg.get("edit.deleteFilesTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            // OK_OPTION and YES_OPTION share the same value, so this accepts the Yes button.
            if (answer != JOptionPane.OK_OPTION) {
                return;
            }
        }

        explorer.objects().filter(jao -> jao.isSelected())
                .map(jao -> jao.ao)
                .filter(ao -> ao.getAttachments().isPresent(type))
                .forEach(ao -> ao.getAttachments().set(null, type));
        
    }

    private static <T extends AbstractButton> T beefUp(T b) {
        Font f = b.getFont();
        b.setFont(f.deriveFont(Font.BOLD));
        // The size is taken from the original font, but it is applied to the bold font, so bold is
        // kept. For example, 12pt becomes 14pt bold.
        b.setFont(b.getFont().deriveFont(f.getSize2D() + 2));
        return b;
    }

    /**
     * Replaces any current notification and returns the previous one, or null. Passing null just
     * clears it.
     */
    public JComponent setNotification(JComponent notification) {
        JComponent oldNotification = this.notification;
        if (this.notification != null) {
            notificationPanel.remove(this.notification);
        }
        this.notification = notification;
        if (notification != null) {
            notificationPanel.add(notification, BorderLayout.NORTH);
        }
        rightPanel.validate();
        return oldNotification;
    }

    public JComponent getNotification() {
        return notification;
    }

    void flavorChange() {
        try {
            // A short pause before reading the clipboard. An interrupt only ends the pause early
            // and is otherwise ignored.
            Thread.sleep(20);
        } catch (InterruptedException ex) {
        }
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

        // Find out what we can paste
        try {
            // The system clipboard throws IllegalStateException while it is unavailable. Paste is
            // then disabled by treating the contents as null.
            clipboardContents = clipboard.getContents(this);
        } catch (IllegalStateException ex) {
            // Well, probably clipboard is broken
            // Not much we can do, are we
            clipboardContents = null;
        }
        updatePasteAction();
    }

    private void updatePasteAction() {
        // Paste is enabled for a file list at any time. A copied field can only be pasted when at
        // least one object is selected, since the field is written into the selection.
        pasteAction.setEnabled(clipboardContents != null && clipboardContents.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                || (clipboardContents != null && clipboardContents.isDataFlavorSupported(DetailsEditor.fieldFlavor) && explorer.selectionModel.getSelectionCount() > 0));
        
        // Update paste command name
        if (clipboardContents != null && clipboardContents.isDataFlavorSupported(DetailsEditor.fieldFlavor)) {
            try {
                // If the field cannot be read, the exception is logged and the action keeps its
                // previous name.
                DetailsEditor.FieldClip clip = (DetailsEditor.FieldClip) clipboardContents.getTransferData(DetailsEditor.fieldFlavor);
                DetailsEditor.ReadWriteField field = clip.field;
                pasteAction.putValue(Action.NAME, Msg.get("edit.pasteSpecified", field.type.toString()));
            } catch (UnsupportedFlavorException | IOException ex) {
                Logger.getLogger(MileNixExplorer.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            pasteAction.putValue(Action.NAME, Msg.get("edit.paste"));
        }
    }

    private MileNixFrame parent() {
        return parent;
    }

}
