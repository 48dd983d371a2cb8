/*
 * Builds a Swing playlist panel: a single-selection list of audio files with a toolbar to add,
 * delete, reorder, step through and play them, plus drag-and-drop of files onto the panel. Every
 * list entry is an Item wrapping a File and its short name, held in one DefaultListModel that the
 * list, the getters and the persistence methods (getContent/setContent) all read and write.
 * Playback always uses the currently selected file, or the first one when nothing is selected.
 * Only one JavaFX AudioClip exists at a time: starting a new one stops the old, and stopping or
 * hiding the panel drops it.
 */
package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javafx.scene.media.AudioClip;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.dradedex.dnd.JFileDropPanel;
import se.dradedex.util.Item;
import se.dradedex.util.PersistentList;

/**
 * Persists as a list of absolute path strings, so the order of the strings is the playlist order.
 */
public class JPlaylist extends JFileDropPanel implements PersistentList
{
    private Class cl = this.getClass();
    /**
     * Icons load from the images folder next to this class on the classpath, resolved through the
     * runtime class.
     */
    private ImageIcon addIcon = new ImageIcon(cl.getResource("images/add2.png"));
    private ImageIcon deleteIcon = new ImageIcon(cl.getResource("images/delete2.png"));
    private ImageIcon upIcon = new ImageIcon(cl.getResource("images/arrow_up_blue.png"));
    private ImageIcon downIcon = new ImageIcon(cl.getResource("images/arrow_down_blue.png"));
    private ImageIcon playIcon = new ImageIcon(cl.getResource("images/media_play_green.png"));
    private ImageIcon previousIcon = new ImageIcon(cl.getResource("images/media_step_back.png"));
    private ImageIcon nextIcon = new ImageIcon(cl.getResource("images/media_step_forward.png"));
    private ImageIcon stopIcon = new ImageIcon(cl.getResource("images/media_stop.png"));
    /**
     * Created on first use by getFileChooser; code that needs the chooser should go through that
     * method.
     */
    private FileChooser fileChooser;
    /**
     * Holds only Item entries whose value is a File; every cast in this class relies on that.
     */
    private DefaultListModel filesModel = new DefaultListModel();
    /**
     * Null means nothing has been started since the last stop.
     */
    private AudioClip player;
    private FileNameExtensionFilter fileFilter =
            new FileNameExtensionFilter("Music files", "mp3", "m4a", "wav");

    /**
     * The chooser is built once, parented to whatever window holds this panel at the first call,
     * and starts in the user's home folder with the current music filter.
     */
    private FileChooser getFileChooser()
    {
        if (fileChooser == null)
        {
            fileChooser = ChooserFactory.createFilesChooser(SwingUtilities.getWindowAncestor(this));
            fileChooser.setFileFilter(fileFilter);
            fileChooser.setCurrentDirectory(new File(System.getProperty("user.home")));
        }
        return fileChooser;
    }

    /**
     * Reports true only while a clip exists and is still sounding, so a clip that has finished
     * counts as not playing.
     */
    boolean isPlaying()
    {
        return player != null && player.isPlaying();
    }

    public FileFilter getFileFilter()
    {
        return fileFilter;
    }

    /**
     * Only FileNameExtensionFilter instances are taken; any other filter leaves both the field and
     * the chooser unchanged.
     */
    public void setFileFilter(FileFilter ff)
    {
        if (ff instanceof FileNameExtensionFilter)
        {
            fileFilter = (FileNameExtensionFilter) ff;
            getFileChooser().setFileFilter(fileFilter);
        }
    }

    public void setCurrentDirectory(File dir)
    {
        getFileChooser().setCurrentDirectory(dir);
    }

    /**
     * Falls back to the first entry when nothing is selected, so play works on a fresh list;
     * returns null only for an empty list.
     */
    public File getSelectedFile()
    {
        Item item = (Item) fileList.getSelectedValue();
        if (item != null)
        {
            return (File) item.value;
        }
        if (filesModel.isEmpty())
        {
            return null;
        }
        return (File) ((Item) filesModel.get(0)).value;
    }

    /**
     * Copies the model in list order into a new array sized to the model, so an empty list gives
     * an empty array.
     */
    public File[] getFileList()
    {
        File[] files = new File[filesModel.size()];
        Enumeration en = filesModel.elements();
        for (int i = 0; en.hasMoreElements(); i++)
        {
            Item item = (Item) en.nextElement();
            files[i] = (File) item.value;
        }
        return files;
    }

    public void clearFileList()
    {
        filesModel.removeAllElements();
    }

    public void addFileList(List<File> newFiles)
    {
        addFileList(newFiles.toArray(new File[newFiles.size()]));
    }

    /**
     * Each file is appended with its file name as the display text. If nothing was selected, index
     * 0 is selected afterwards, so the first entry of the whole list becomes current, not the
     * first new file.
     */
    public void addFileList(File[] newFiles)
    {
        for (File newFile : newFiles)
        {
            Item item = new se.dradedex.util.Item(newFile, newFile.getName());
            filesModel.addElement(item);
        }
        if (fileList.getSelectedIndex() == -1)
        {
            fileList.setSelectedIndex(0);
        }
    }

    /**
     * Every listed button follows the panel's enabled state, including those with no handler.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        fileList.setEnabled(enabled);
        addButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
        upButton.setEnabled(enabled);
        downButton.setEnabled(enabled);
        previousButton.setEnabled(enabled);
        nextButton.setEnabled(enabled);
        playButton.setEnabled(enabled);
        stopButton.setEnabled(enabled);
        pauseButton.setEnabled(enabled);
    }

    // user variables:
    BorderLayout borderLayout1 = new BorderLayout();
    JScrollPane scroller = new JScrollPane();
    // dummy list:
    String[] data =
    {
        "one", "two", "three", "four"
    };
    /**
     * The list is a view over filesModel, so model edits show up at once without extra calls.
     */
    JList fileList = new JList(filesModel);
    JButton addButton = new JButton();
    JButton deleteButton = new JButton();
    JButton upButton = new JButton();
    JButton downButton = new JButton();
    JButton playButton = new JButton();
    JButton previousButton = new JButton();
    JButton nextButton = new JButton();
    JButton pauseButton = new JButton();
    JButton stopButton = new JButton();
    JToolBar buttonBar = new JToolBar();

    /**
     * A failure inside jbInit is only printed, so the panel can come out partly built rather than
     * failing to construct.
     */
    public JPlaylist()
    {
        try
        {
            jbInit();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * this() runs first so the list and model exist before files are added.
     */
    public JPlaylist(File[] files)
    {
        this();
        this.addFileList(files);
    }

    public ListModel getModel()
    {
        return fileList.getModel();
    }

    /**
     * Extra buttons go after the built-in ones because jbInit has already filled the toolbar.
     */
    public void addButton(JButton toolbarButton)
    {
        buttonBar.add(toolbarButton);
    }

    private void jbInit() throws Exception
    {
        fileList.setCellRenderer(new SmartListCellRenderer());
        fileList.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double click plays the selected row, the same as pressing play.
                if (e.getClickCount() == 2)
                {
                    playButton_actionPerformed(null);
                }
            }
        });

        fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.setLayout(borderLayout1);
        addButton.setIcon(addIcon);
        addButton.addActionListener(this::addButton_actionPerformed);
        deleteButton.setIcon(deleteIcon);
        deleteButton.addActionListener(this::deleteButton_actionPerformed);
        upButton.setIcon(upIcon);
        upButton.addActionListener(this::upButton_actionPerformed);
        downButton.setIcon(downIcon);
        downButton.addActionListener(this::downButton_actionPerformed);
        playButton.setIcon(playIcon);
        playButton.addActionListener(this::playButton_actionPerformed);
        stopButton.setIcon(stopIcon);
        stopButton.addActionListener(this::stopButton_actionPerformed);
        previousButton.setIcon(previousIcon);
        previousButton.addActionListener(this::previousButton_actionPerformed);
        nextButton.setIcon(nextIcon);
        nextButton.addActionListener(this::nextButton_actionPerformed);
        buttonBar.setFloatable(false);
        buttonBar.setOpaque(false);
        buttonBar.setBorderPainted(false);
        // Hiding the panel stops any clip, so sound does not continue from a panel that is out of
        // view.
        this.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentHidden(ComponentEvent e)
            {
                JPlaylist.this.this_componentHidden(e);
            }
        });
        this.add(scroller, java.awt.BorderLayout.CENTER);
        this.add(buttonBar, java.awt.BorderLayout.NORTH);
        buttonBar.add(addButton);
        buttonBar.add(deleteButton);
        buttonBar.addSeparator();
        buttonBar.add(upButton);
        buttonBar.add(downButton);
        buttonBar.addSeparator();
        buttonBar.add(previousButton);
        buttonBar.add(playButton);
        buttonBar.add(stopButton);
        buttonBar.add(nextButton);
        scroller.getViewport().add(fileList);

        // Dropped files are appended the same way as files chosen through the add button.
        this.addFileDropListener(event -> addFileList(event.getFiles()));
        // Must run after the toolbar is filled: each cell takes the toolbar's preferred width, so
        // the list is as wide as the row of buttons.
        fileList.setFixedCellWidth(buttonBar.getPreferredSize().width);
    }

    private void addButton_actionPerformed(ActionEvent e)
    {
        int result = getFileChooser().showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION)
        {
            // The field is already set here, because getFileChooser was called on the line above.
            File[] newFiles = fileChooser.getSelectedFiles();
            addFileList(newFiles);
        }
    }

    /**
     * After removal, the entry before the deleted one is selected. For example, deleting index 3
     * selects index 2, while deleting index 0 selects the new index 0.
     */
    private void deleteButton_actionPerformed(ActionEvent e)
    {
        // get index and item selected to be deleted
        int selIndex = fileList.getSelectedIndex();
        Item toRemove = (Item) fileList.getSelectedValue();

        if (toRemove != null)
        {
            // remove item from list
            filesModel.removeElement(toRemove);

            // first item was selected
            if (selIndex == 0)
            {
                // select the 1st one again
                selIndex = 1;
            }
            fileList.setSelectedIndex(selIndex - 1);
        }
    }

    /**
     * Moves the selected entry one place up and keeps it selected. Index 0 is skipped because it
     * cannot move higher.
     */
    private void upButton_actionPerformed(ActionEvent e)
    {
        int selectedIndex = fileList.getSelectedIndex();

        // if item selected and index not top item
        if (selectedIndex != -1 && selectedIndex > 0)
        {
            // get item to move
            Item item = (Item) filesModel.getElementAt(selectedIndex);

            // remove item from list
            filesModel.removeElement(item);

            // insert item again in new position
            filesModel.insertElementAt(item, selectedIndex - 1);

            // make this item selected
            fileList.setSelectedIndex(selectedIndex - 1);
        }
    }

    /**
     * The bound is size minus one, so with 5 entries only indexes 0 to 3 can move down.
     */
    private void downButton_actionPerformed(ActionEvent e)
    {
        int selectedIndex = fileList.getSelectedIndex();

        // if item selected and item not last in list
        if (selectedIndex != -1 && selectedIndex < filesModel.getSize() - 1)
        {
            // get item to move
            Item item = (Item) filesModel.getElementAt(selectedIndex);
            // remove item from list
            filesModel.removeElement(item);
            // insert item again in new position
            filesModel.insertElementAt(item, selectedIndex + 1);
            // make this item selected
            fileList.setSelectedIndex(selectedIndex + 1);
        }
    }

    /**
     * Files that no longer exist on disk are skipped silently. Otherwise the previous clip is
     * stopped before a new one is made from the file's URI, so two clips never sound together.
     */
    private void playButton_actionPerformed(ActionEvent e)
    {
        File f = this.getSelectedFile();
        if (f != null && f.exists())
        {
            if (player != null)
            {
                player.stop();
            }
            player = new AudioClip(f.toURI().toString());
            player.play();
        }
    }

    private void stopButton_actionPerformed(ActionEvent e)
    {
        if (player != null)
        {
            player.stop();
            player = null;
        }
    }

    /**
     * Wraps around: with 3 entries, previous from index 0 selects index 2. If a clip is still
     * playing, the newly selected file is started in its place; otherwise only the selection
     * moves.
     */
    private void previousButton_actionPerformed(ActionEvent e)
    {
        int index = fileList.getSelectedIndex();
        if (index != -1)
        {
            if (index > 0)
            {
                fileList.setSelectedIndex(index - 1);
            }
            else
            {
                fileList.setSelectedIndex(fileList.getModel().getSize() - 1);
            }
        }
        if (this.isPlaying())
        {
            this.play();
        }
    }

    /**
     * Wraps around: with 3 entries, next from index 2 selects index 0. A running clip is replaced
     * by the new selection, as in previous.
     */
    private void nextButton_actionPerformed(ActionEvent e)
    {
        int index = fileList.getSelectedIndex();
        if (index != -1)
        {
            if (index < fileList.getModel().getSize() - 1)
            {
                fileList.setSelectedIndex(index + 1);
            }
            else
            {
                fileList.setSelectedIndex(0);
            }
        }
        if (this.isPlaying())
        {
            this.play();
        }
    }

    public void play()
    {
        this.playButton_actionPerformed(null);
    }

    public void stop()
    {
        this.stopButton_actionPerformed(null);
    }

    private ListModel DefaultListModel()
    {
        return null;
    }

    /**
     * Produces the absolute path of each entry in list order; setContent reads this same form
     * back.
     */
    @Override
    public List<String> getContent()
    {
        List<String> content = new LinkedList<>();
        Enumeration en = filesModel.elements();
        for (int i = 0; en.hasMoreElements(); i++)
        {
            Item item = (Item) en.nextElement();
            content.add(((File) item.value).getAbsolutePath());
        }
        return content;
    }

    /**
     * Replaces rather than merges: the list is cleared first, and after the new entries are added
     * the first one becomes selected.
     */
    @Override
    public void setContent(List<String> content)
    {
        clearFileList();
        File[] files = new File[content.size()];
        for (int i = 0; i < content.size(); i++)
        {
            files[i] = new File(content.get(i));
        }
        addFileList(files);
    }

    /**
     * Stops any clip still held when the panel is finalized.
     */
    @Override
    protected void finalize()
            throws Throwable
    {
        this.stopButton_actionPerformed(null);
    }

    public void this_componentHidden(ComponentEvent e)
    {
        this.stopButton_actionPerformed(null);
    }

    /**
     * Draws each row like the default renderer, using the value's toString as text or an Icon
     * value as an image. For Item rows it adds a tooltip with the wrapped value's text, which for
     * a File is its path.
     */
    class SmartListCellRenderer
            extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus)
        {
            setComponentOrientation(list.getComponentOrientation());
            if (isSelected)
            {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }
            else
            {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            if (value instanceof Icon)
            {
                setIcon((Icon) value);
                setText("");
            }
            else
            {
                setIcon(null);
                setText((value == null) ? "" : value.toString());
            }
            if (value instanceof Item)
            {
                setToolTipText(((Item) value).value.toString());
            }
            setEnabled(list.isEnabled());
            setFont(list.getFont());
            // The focus border comes from the current look and feel, so it follows theme changes.
            setBorder((cellHasFocus) ? UIManager.getBorder(
                    "List.focusCellHighlightBorder") : noFocusBorder);
            return this;
        }
    }
}
