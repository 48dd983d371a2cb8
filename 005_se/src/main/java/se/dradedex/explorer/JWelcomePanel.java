/*
 * Builds a centered column with a greeting, a hint, buttons for the frame's new-project and
 * open-project actions, and links to recently used projects. The links are rebuilt each time the
 * panel is shown, from at most the first eight recent files that still exist, and a link loads its
 * project through the frame. Files dropped on the panel are passed to the frame's addFiles.
 */
package se.dradedex.explorer;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import se.dradedex.component.JLinkLabel;
import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.RecentProjectFiles;
import se.dradedex.util.Debug;
import se.dradedex.util.LambdaAction;

/**
 * Shown while no project is open: making a new project, opening one, and the projects used
 * last. A folder of images dropped here becomes a new project.
 */
@SuppressWarnings("serial")
public class JWelcomePanel extends JPanel {

    /**
     * Caps the recent files looked at, not the links shown: if two of the first eight are gone,
     * six links appear.
     */
    private static final int RECENT_SHOWN = 8;

    private final MileNixExplorer explorer;

    private final JPanel recentPanel = new JPanel(new GridBagLayout());

    public JWelcomePanel(MileNixExplorer explorer) {
        super(new GridBagLayout());
        this.explorer = explorer;
        MileNixFrame frame = explorer.parent;

        JLabel title = new JLabel(Msg.get("ui.welcome"), SwingConstants.CENTER);
        title.setFont(MileNixFrame.HEADER_FONT.deriveFont(Font.PLAIN, 24f));
        JLabel hint = new JLabel(Msg.get("ui.welcomeHint"), SwingConstants.CENTER);
        hint.setForeground(MileNixColor.textInactiveText);

        // One constraints object serves every component: gridx 0 with the default relative gridy
        // stacks each below the last, and GridBagLayout copies the constraints on add, so a later
        // change affects only later components.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.insets = new Insets(6, 6, 6, 6);
        c.fill = GridBagConstraints.HORIZONTAL;
        add(title, c);
        add(hint, c);
        add(new JButton(frame.actions.newProjectAction), c);
        add(new JButton(frame.actions.openProjectAction), c);
        // The wider top inset applies to the recent list alone, parting it from the buttons.
        c.insets = new Insets(18, 6, 6, 6);
        add(recentPanel, c);

        // The list follows the recent projects whenever the panel is shown
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                updateRecent();
            }
        });
        // The listener fires only on later changes of visibility, so the list is also filled now.
        updateRecent();

        new DropTarget(this, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
            @Override
            @SuppressWarnings("unchecked")
            public void drop(DropTargetDropEvent e) {
                if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    e.rejectDrop();
                    return;
                }
                // The drop must be accepted before its data is read; errors while reading or
                // adding the files end the drop as failed and are shown in a dialog.
                e.acceptDrop(DnDConstants.ACTION_COPY);
                try {
                    List<File> files = (List<File>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    e.dropComplete(true);
                    frame.addFiles(files);
                } catch (Exception ex) {
                    e.dropComplete(false);
                    Debug.showErrorDialog(JWelcomePanel.this, ex);
                }
            }
        });
    }

    private void updateRecent() {
        // The list is emptied and rebuilt, so the revalidate and repaint at the end are needed for
        // the new components to be laid out and drawn.
        recentPanel.removeAll();
        List<File> files = RecentProjectFiles.getInstance().getFiles();
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 0, 2, 0);
        if (!files.isEmpty()) {
            JLabel heading = new JLabel(Msg.get("ui.recentProjects"));
            heading.setForeground(MileNixColor.textInactiveText);
            recentPanel.add(heading, c);
        }
        // Math.min keeps subList in range when fewer files than the cap are recorded; an empty
        // list adds no links.
        for (File f : files.subList(0, Math.min(RECENT_SHOWN, files.size()))) {
            if (f.exists()) {
                JLinkLabel link = new JLinkLabel(new LambdaAction<>(AlbumProject.getName(f), () -> explorer.parent.loadProject(f)));
                link.setToolTipText(f.getAbsolutePath());
                recentPanel.add(link, c);
            }
        }
        recentPanel.revalidate();
        recentPanel.repaint();
    }
}
