/*
 * Lets the user pick a file or directory through a chooser dialog and keeps an optional text
 * component in step with the choice. The choice lives in selectedFile and changes only through
 * setSelectedFile, whose "selectedFile" property event a listener turns into new text; edits to
 * the text are parsed back into a file by a document listener. Each side detaches the other's
 * listener while it writes, so the two never feed each other in a loop. Dropped files and approved
 * dialog choices also end in setSelectedFile, and a dialog choice also notifies the registered
 * action listeners.
 */
package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import se.dradedex.milenix.Icons;

/**
 * A panel with a button that opens a file selection dialog, optionally bound to a text component.
 */
public class JFileSelector extends JPanel {
    protected String title;
    /**
     * The only selection state; change it through setSelectedFile so the text component follows.
     * Null shows as empty text.
     */
    protected File selectedFile;
    /**
     * Dialog start directory; a selected file's directory overrides it.
     */
    protected File currentDirectory;
    protected FileNameExtensionFilter fileFilter;
    protected JTextComponent textComponent;
    protected JButton button = new JButton(Icons.small("open-folder"));
    protected boolean directories;
    /**
     * When true, the text shows the selection as a file URL instead of an absolute path, e.g.
     * /tmp/a.txt as file:/tmp/a.txt.
     */
    protected boolean urlFormat = false;

    /**
     * Any of the three kinds of document change re-parses the whole text.
     */
    private DocumentListener documentListener = new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
            textComponentChanged();
        }
        @Override
        public void removeUpdate(DocumentEvent e) {
            textComponentChanged();
        }
        @Override
        public void changedUpdate(DocumentEvent e) {
            textComponentChanged();
        }
    };
    /**
     * Mirrors selectedFile and enabled changes onto the text component, and does nothing while
     * none is set.
     */
    private PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (textComponent != null) {
                if (evt.getPropertyName().equals("selectedFile")) {
                    // Detached during the write so setText does not re-enter textComponentChanged
                    // and parse the text it just produced.
                    textComponent.getDocument().removeDocumentListener(documentListener);
                    if (selectedFile == null) {
                        textComponent.setText("");
                    } else if (urlFormat) {
                        try {
                            textComponent.setText(selectedFile.toURI().toURL().toExternalForm());
                        } catch (MalformedURLException ex) {
                            throw new RuntimeException(ex);
                        }
                    } else {
                        textComponent.setText(selectedFile.getAbsolutePath());
                    }
                    textComponent.getDocument().addDocumentListener(documentListener);
                } else if (evt.getPropertyName().equals("enabled")) {
                    // JComponent.setEnabled fires this property, so the overridden setEnabled
                    // reaches the text component through here.
                    textComponent.setEnabled(isEnabled());
                }
            }
        }
    };

    public JFileSelector() {
        this("");
    }

    public JFileSelector(String title, boolean directories) {
        this.title = title;
        this.directories = directories;
        this.addPropertyChangeListener(propertyChangeListener);
        // Failures while building the button are printed, not passed to the caller.
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JFileSelector(String title) {
        this(title, false);
    }

    public boolean isURLFormat() {
        return urlFormat;
    }

    public void setURLFormat(boolean urlFormat) {
        this.urlFormat = urlFormat;
    }

    /**
     * Maps text to a file: file: URIs go through URI, http and https give null (no selection), and
     * anything else is a plain path. For example file:/tmp/a.txt gives /tmp/a.txt, but the opaque
     * file:a.txt is rejected by the File constructor and falls through to the relative path
     * file:a.txt.
     */
    private static File getFileFromPath(String path) {
        if (path.startsWith("file:")) {
            try {
                return new File(new URI(path));
            } catch (URISyntaxException | IllegalArgumentException invalidExternalForm) {
                // Fall through
            }
        } else if (path.startsWith("http:") || path.startsWith("https:")) {
            return null;
        }

        return new File(path);
    }

    /**
     * Detaches the property listener while setting the selection, so the text is not written back
     * into the document that is still notifying its listeners.
     */
    protected void textComponentChanged() {
        removePropertyChangeListener(propertyChangeListener);
        setSelectedFile(getFileFromPath(textComponent.getText()));
        addPropertyChangeListener(propertyChangeListener);
    }

    public JFileSelector(JTextComponent comp) {
        this("");
        setTextComponent(comp);
    }

    public JFileSelector(JTextComponent comp, boolean directories) {
        this("", directories);
        setTextComponent(comp);
    }

    public JFileSelector(String title, JTextComponent comp) {
        this(title);
        setTextComponent(comp);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDirectories() {
        return directories;
    }

    public void setDirectories(boolean directories) {
        this.directories = directories;
    }

    public JTextComponent getTextComponent() {
        return textComponent;
    }

    /**
     * Moves the document listener from any previous component to this one, filling the text before
     * attaching it so that this write is not parsed back. The argument must not be null. Being
     * final, it cannot be overridden, so the constructors that call it run exactly this code.
     */
    public final void setTextComponent(JTextComponent textComponent) {
        if (this.textComponent != null)
            this.textComponent.getDocument().removeDocumentListener(documentListener);
        this.textComponent = textComponent;
        textComponent.setText(selectedFile != null ? selectedFile.getAbsolutePath() : "");
        textComponent.getDocument().addDocumentListener(documentListener);
        textComponent.setDropTarget(new DropTarget(textComponent, new DropTargetListener() {
            @Override
            public void dragEnter(DropTargetDragEvent e) {
                e.acceptDrag(DnDConstants.ACTION_COPY);
            }

            @Override
            public void dragOver(DropTargetDragEvent e) {
                e.acceptDrag(DnDConstants.ACTION_COPY);
            }

            @Override
            public void dragExit(DropTargetEvent e) {
            }

            @Override
            public void dropActionChanged(DropTargetDragEvent e) {
            }

            @Override
            public void drop(DropTargetDropEvent e) {
                // Drops whose source cannot copy are rejected without reading the data.
                if ((e.getSourceActions() & DnDConstants.ACTION_COPY) != 0) {
                    e.acceptDrop(DnDConstants.ACTION_COPY);
                    try {
                        @SuppressWarnings("unchecked")
                        List<File> files = (List<File>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                        // Only the first file of the list is used; its property event then
                        // rewrites the text.
                        e.dropComplete(true);
                        setSelectedFile(files.get(0));
                    } catch (IOException | UnsupportedFlavorException ex) {
                        System.err.println(ex);
                        e.dropComplete(false);
                    }
                } else {
                    e.rejectDrop();
                }
            }
        }));
    }

    @Override
    public String toString() {
        return selectedFile != null ? selectedFile.getAbsolutePath() : "";
    }

    public File getSelectedFile() {
        return selectedFile;
    }

    /**
     * firePropertyChange sends nothing when old and new are equal or both null, so reselecting the
     * same file leaves the text untouched.
     */
    public void setSelectedFile(File selectedFile) {
        File oldFile = this.selectedFile;
        this.selectedFile = selectedFile;
        firePropertyChange("selectedFile", oldFile, selectedFile);
    }

    public void setCurrentDirectory(File currentDirectory) {
        this.currentDirectory = currentDirectory;
    }

    public FileNameExtensionFilter getFileFilter() {
        return fileFilter;
    }

    public void setFileFilter(FileNameExtensionFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    private void init() throws Exception {
        this.setOpaque(false);
        this.setLayout(new BorderLayout());

        button.setMargin(new Insets(3, 3, 3, 3));
        button.addActionListener(e -> {
            int res = -1;
            PathChooser chooser;
            if (directories) {
                chooser = ChooserFactory.createDirectoryChooser(SwingUtilities.getWindowAncestor(JFileSelector.this));
            } else {
                FileChooser fc = ChooserFactory.createFileChooser(SwingUtilities.getWindowAncestor(JFileSelector.this));
                chooser = fc;
                if (fileFilter != null) fc.setFileFilter(fileFilter);
            }
            // Order matters: the selected file's directory, set next, wins over currentDirectory.
            // A selected /tmp/a.txt opens /tmp, and a selected existing directory opens itself.
            if (currentDirectory != null) chooser.setCurrentDirectory(currentDirectory);
            if (selectedFile != null) {
                chooser.setCurrentDirectory(selectedFile.isDirectory() ? selectedFile : selectedFile.getParentFile());
                chooser.setSelectedFile(selectedFile);
            }

            chooser.setDialogTitle(title);
            res = chooser.showOpenDialog(JFileSelector.this);
            // Only an approved choice is stored, then sent to the action listeners with its
            // absolute path as the action command.
            if (res == JFileChooser.APPROVE_OPTION) {
                setSelectedFile(chooser.getSelectedFile());
                JFileSelector.this.fireActionOccured(new ActionEvent(JFileSelector.this, 0, selectedFile.getAbsolutePath()));
            }
        });

        this.add(button, BorderLayout.CENTER);
    }
    // <editor-fold desc="ActionEvents" defaultState="collapsed">

    Vector listeners;

    /**
     * Removes an action listener.
     *
     * @param l the listener to remove
     */
    public synchronized void removeActionListener(ActionListener l) {
        // Copy-on-write: changes go to a clone that is then swapped in, so a published Vector is
        // never altered. Unknown listeners are ignored.
        if (listeners == null || !listeners.contains(l)) return;
        Vector v = (Vector) listeners.clone();
        v.removeElement(l);
        listeners = v;
    }

    /**
     * Adds an action listener.
     *
     * @param l the listener to add
     */
    public synchronized void addActionListener(ActionListener l) {
        // A listener already present is not added twice.
        Vector v = (listeners == null ? new Vector(2) : (Vector) listeners.clone());
        if (!v.contains(l)) {
            v.addElement(l);
            listeners = v;
        }
    }

    /**
     * Calls actionPerformed(ActionEvent e) on all registered listeners.
     */
    protected void fireActionOccured(ActionEvent e) {
        if (listeners != null) {
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((ActionListener) listeners.elementAt(i)).actionPerformed(e);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The button is enabled directly; the text component follows through the enabled property
        // event.
        button.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(String text) {
        // Only the button receives the tooltip.
        button.setToolTipText(text);
    }
    // </editor-fold>
}
