/*
 * Wraps a native Cocoa open or save panel, reached through JNIWrapper, behind the FileChooser
 * interface. Setters store their values in fields and, when a panel already exists, also push them
 * to it; showDialog then creates the panel lazily through getDialog, copies the stored settings
 * onto it, runs it modally on the AWT Mac message loop thread, and reads the chosen files back
 * into _files before releasing the panel. Several setters, and the approve or cancel outcome, are
 * reported to registered ActionListeners as ActionEvents whose command names the change. Native
 * calls made off the loop's event dispatch thread are wrapped in an autorelease pool, and the OS
 * minor version read at class load chooses between path-based and URL-based panel methods.
 */
package se.dradedex.component.mac;

import com.jniwrapper.Pointer;
import com.jniwrapper.UInt16;
import com.jniwrapper.macosx.cocoa.AwtMacMessageLoop;
import com.jniwrapper.macosx.cocoa.nsarray.NSArray;
import com.jniwrapper.macosx.cocoa.nsarray.NSMutableArray;
import com.jniwrapper.macosx.cocoa.nsautoreleasepool.NSAutoreleasePool;
import com.jniwrapper.macosx.cocoa.nsopenpanel.NSOpenPanel;
import com.jniwrapper.macosx.cocoa.nssavepanel.NSSavePanel;
import com.jniwrapper.macosx.cocoa.nsstring.NSString;
import com.jniwrapper.macosx.cocoa.nsurl.NSURL;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileView;

import se.dradedex.component.FileChooser;

/**
 * A native Mac OS implementation of FileChooser.
 *
 */

public class FileChooserImpl implements FileChooser {
    private final static int SNOW_LEOPARD_MINOR_OS_VERSION = 6;
    private final static int LEOPARD_MINOR_OS_VERSION = 5;
    private final static int MINOR_OS_VERSION;
    public static final int FILE_SELECTION_MODE_INVALID = -1;
    /**
     * Only OPEN_DIALOG or SAVE_DIALOG is ever stored here, because setDialogType maps
     * CUSTOM_DIALOG to OPEN_DIALOG and rejects everything else; getDialog relies on that to pick
     * the panel class.
     */
    private int _dialogType = JFileChooser.OPEN_DIALOG;
    /**
     * Held with an explicit retain from getDialog and released by dumpDialog; it is null between
     * showings, so a null check here means no panel exists yet.
     */
    private NSSavePanel _dialog;
    /**
     * Holds the current selection. Single-file accessors use element 0; refreshFiles refills it
     * from the panel, and setSelectedFile replaces it with one entry, which may be null.
     */
    private List<File> _files = new ArrayList<File>();
    private List actionListeners = new ArrayList();
    private boolean _allowMultipleSelection = true;
    /**
     * The INVALID default means no mode has been set, and setFileSelectionModeToNSPanel then
     * leaves the panel's own file and directory choices untouched.
     */
    private int _fileSelectionMode = FILE_SELECTION_MODE_INVALID;
    private String _dialogTitle;
    private File _currentDirectory;
    /**
     * Volatile because it is written on the message loop thread inside showDialog but read by
     * setDialogType on whatever thread calls it.
     */
    private volatile boolean _isShowing = false;
    /**
     * Stays null until setFileFilter is first called; each call adds to this set, and nothing in
     * this class removes entries.
     */
    private Set<String> fileExtensions = null;
    /**
     * Built by passDialogParametersToNSPanel from fileExtensions; once non-null, showDialog runs
     * the panel with runModalForTypes instead of runModal.
     */
    private NSMutableArray allowedTypes;

    static {
        // The version string is split on dots. From major version 11 on, the newest API choices
        // are taken; otherwise the second part, if any, is taken as the minor number. For example,
        // "10.6.8" gives 6. All the API choices below branch on this value.
        String osVersion = System.getProperty("os.version");
        StringTokenizer stringTokenizer = new StringTokenizer(osVersion, ".");
        int majorVersion = Integer.parseInt(stringTokenizer.nextToken());
        String minorVersion = stringTokenizer.hasMoreTokens() ? stringTokenizer.nextToken() : "0";
        // With MAX_VALUE, every comparison against the Snow Leopard constant picks the URL-based
        // branch, and the <= check in passDialogParametersToNSPanel fails, so the two panel
        // settings guarded by it are skipped.
        MINOR_OS_VERSION = majorVersion > 10 ? Integer.MAX_VALUE : Integer.parseInt(minorVersion);
    }

    public FileChooserImpl() {
        //Turn off Cocoa component compatibility mode.
        System.setProperty("com.apple.eawt.CocoaComponent.CompatibilityMode", "false");
    }

    /**
     * A null directory is silently ignored, while a path that is missing or is not a directory
     * throws before any state changes. The "directoryChanged" event fires only after a successful
     * update.
     */
    public void setCurrentDirectory(File dir) {

        if (dir == null) {
            return;
        }

        if (dir.exists() && dir.isDirectory()) {
            _currentDirectory = dir;
            // Without a panel, the value is only stored; passDialogParametersToNSPanel applies it
            // when the dialog is next shown.
            if (_dialog != null) {
                setCurrentDirectoryToNSPanel(dir);
            }
            notifyListeners("directoryChanged");
        } else {
            throw new IllegalArgumentException("Directory " + dir.getAbsolutePath() + " does not exists");
        }
    }

    /**
     * Before minor version 6 the panel takes a plain path string; from 6 on it takes a file URL
     * built from the absolute path.
     */
    private void setCurrentDirectoryToNSPanel(File dir) {
        if (dir != null) {
            NSAutoreleasePool autoreleasePool = null;
            if (isRequireExplicitCleanup()) {
                autoreleasePool = NSAutoreleasePool.alloc();
                autoreleasePool.init();
            }

            if (MINOR_OS_VERSION < SNOW_LEOPARD_MINOR_OS_VERSION) {
                getDialog().setDirectory(dir.getAbsolutePath());
            } else {
                NSURL url = NSURL.NSURL_fileURLWithPath(dir.getAbsolutePath());
                getDialog().setDirectoryURL(url);
            }

            // The pool exists only when isRequireExplicitCleanup was true at creation, so it is
            // drained on the same thread that created it.
            if (autoreleasePool != null && isRequireExplicitCleanup()) {
                autoreleasePool.drain();
            }
        }
    }

    /**
     * The panel is queried only when nothing is cached and a panel exists, and the result is then
     * cached, so a directory already stored here is returned without rereading the panel. A null
     * panel result caches null and allows a later reread.
     */
    public File getCurrentDirectory() {

        File result;

        if (_currentDirectory == null && _dialog != null) {

            NSAutoreleasePool autoreleasePool = null;
            if (isRequireExplicitCleanup()) {
                autoreleasePool = NSAutoreleasePool.alloc();
                autoreleasePool.init();
            }
            if (MINOR_OS_VERSION < SNOW_LEOPARD_MINOR_OS_VERSION) {
                Pointer.Void pointerToDirectoryName = getDialog().directory();
                result = getFileFromNsString(pointerToDirectoryName);
            } else {
                Pointer.Void pointerToURL = getDialog().directoryURL();
                result = getFileFromNsUrl(pointerToURL);
            }
            if (autoreleasePool != null && isRequireExplicitCleanup()) {
                autoreleasePool.drain();
            }
            _currentDirectory = result;
        } else {
            result = _currentDirectory;
        }
        return result;
    }

    /**
     * Code running on the message loop's event dispatch thread is covered by an outer pool, such
     * as the one showDialog creates, so only callers on other threads need their own pool around
     * native calls.
     */
    private boolean isRequireExplicitCleanup() {
        return !AwtMacMessageLoop.getInstance().isEventDispatchThread();
    }

    /**
     * An empty C string from the panel yields null instead of a File for the empty path.
     */
    private File getFileFromNsString(Pointer.Void pointerToDirectoryName) {
        File result = null;
        NSString directoryNameNsString = new NSString(pointerToDirectoryName);
        String directoryName = directoryNameNsString.cString().getValue();
        if (directoryName.length() != 0) {
            result = new File(directoryName);
        }
        return result;
    }

    private File getFileFromNsUrl(Pointer.Void pointerToURL) {
        File result = null;
        NSURL url = new NSURL(pointerToURL);
        Pointer.Void pointerToStringURL = url.absoluteString();
        NSString nsStringURL = new NSString(pointerToStringURL);
        String directoryPath = nsStringURL.cString().getValue();
        String parsedDirectoryPath;
        try {
            URI uri = new URI(directoryPath);
            parsedDirectoryPath = uri.getPath();
        } catch (URISyntaxException e) {
            throw new NullPointerException("Cannot retrieve directory information");
        }

        if (parsedDirectoryPath.length() != 0) {
            result = new File(Normalizer.normalize(parsedDirectoryPath, Normalizer.Form.NFC));
        }
        return result;
    }

    /**
     * Unlike the other setters, this only stores the title; it reaches the panel through
     * passDialogParametersToNSPanel when the dialog is shown.
     */
    public void setDialogTitle(String dialogTitle) {
        _dialogTitle = dialogTitle;
        notifyListeners("DialogTitleChangedProperty");
    }

    private void setDialogTitleToNSPanel(String dialogTitle) {
        if (dialogTitle != null) {
            NSAutoreleasePool autoreleasePool = null;
            if (isRequireExplicitCleanup()) {
                autoreleasePool = NSAutoreleasePool.alloc();
                autoreleasePool.init();
            }

            getDialog().setTitle(dialogTitle);

            if (autoreleasePool != null && isRequireExplicitCleanup()) {
                autoreleasePool.drain();
            }
        }
    }

    /**
     * A type change while the panel is showing is ignored, though the event still fires. Otherwise
     * the existing panel is released so that the next getDialog builds the class matching the new
     * type.
     */
    public void setDialogType(int dialogType) {
        if (dialogType == JFileChooser.CUSTOM_DIALOG) {
            dialogType = JFileChooser.OPEN_DIALOG;
        }
        if (dialogType != JFileChooser.OPEN_DIALOG && dialogType != JFileChooser.SAVE_DIALOG) {
            throw new IllegalArgumentException("This implementation of dialog supports only JFileChooser.OPEN_DIALOG and JFileChooser.SAVE_DIALOG types");
        }
        if (getDialogType() != dialogType && !_isShowing) {
            dumpDialog();
            _dialogType = dialogType;
        }
        notifyListeners("DialogTypeChangedProperty");
    }

    /**
     * The release balances the retain in getDialog. Clearing the field forces the next getDialog
     * to build a new panel.
     */
    private void dumpDialog() {
        if (_dialog != null) {
            _dialog.release();
        }
        _dialog = null;
    }

    public void setMultiSelectionEnabled(boolean b) {
        _allowMultipleSelection = b;
        if (_dialog != null) {
            setMultipleSelectionEnabledToNSPanel(b);
        }
        notifyListeners("MultiSelectionEnabledChangedProperty");
    }

    /**
     * Only an open panel can allow multiple selection, so for a save dialog the setting stays
     * stored but is never sent to the panel.
     */
    private void setMultipleSelectionEnabledToNSPanel(boolean allowMultipleSelection) {
        if (getDialogType() == JFileChooser.OPEN_DIALOG) {
            NSAutoreleasePool autoreleasePool = null;
            if (isRequireExplicitCleanup()) {
                autoreleasePool = NSAutoreleasePool.alloc();
                autoreleasePool.init();
            }
            ((NSOpenPanel)getDialog()).setAllowsMultipleSelection(allowMultipleSelection);

            if (autoreleasePool != null && isRequireExplicitCleanup()) {
                autoreleasePool.drain();
            }
        }
    }

    public void setFileView(FileView fileView) {
        //Not supported
    }

    /**
     * Only extension filters are accepted. Their extensions are merged into fileExtensions, so
     * calling this with filters for "txt" and then "md" allows both types.
     */
    public void setFileFilter(FileFilter filter) {
        if (!(filter instanceof FileNameExtensionFilter)) {
            throw new IllegalArgumentException("filter is not a FileNameExtensionFilter");
        }
        FileNameExtensionFilter extFilter = (FileNameExtensionFilter) filter;
        if (fileExtensions == null) {
            fileExtensions = new HashSet<String>();
        }
        for (String ext : extFilter.getExtensions()) {
            fileExtensions.add(ext);
        }
    }

    /**
     * Setting the same mode again returns early without notifying listeners.
     */
    public void setFileSelectionMode(int mode) {

        if (_fileSelectionMode == mode) {
            return;
        }
        _fileSelectionMode = mode;

        if (_dialog != null) {
            setFileSelectionModeToNSPanel(mode);
        }
        notifyListeners("fileSelectionChanged");
    }

    private void setFileSelectionModeToNSPanel(int fileSelectionMode) {

        // Save panels and the INVALID mode are skipped. A value other than the three JFileChooser
        // modes creates and drains a pool but changes nothing on the panel.
        if (fileSelectionMode != FILE_SELECTION_MODE_INVALID && getDialogType() == JFileChooser.OPEN_DIALOG) {
            NSOpenPanel dialog = (NSOpenPanel) getDialog();
            NSAutoreleasePool autoreleasePool = null;
            if (isRequireExplicitCleanup()) {
                autoreleasePool = NSAutoreleasePool.alloc();
                autoreleasePool.init();
            }
            if (fileSelectionMode == JFileChooser.FILES_ONLY) {
                dialog.setCanChooseFiles(true);
                dialog.setCanChooseDirectories(false);
            } else if (fileSelectionMode == JFileChooser.DIRECTORIES_ONLY) {
                dialog.setCanChooseFiles(false);
                dialog.setCanChooseDirectories(true);
            } else if (fileSelectionMode == JFileChooser.FILES_AND_DIRECTORIES) {
                dialog.setCanChooseFiles(true);
                dialog.setCanChooseDirectories(true);
            }

            if (autoreleasePool != null && isRequireExplicitCleanup()) {
                autoreleasePool.drain();
            }
        }
    }

    @Override
    public void addActionListener(ActionListener l) {
        actionListeners.add(l);
    }

    /**
     * The parent component is not used, and the panel is shown without attachment to any window.
     */
    @Override
    public int showDialog(Component parent, final String approveButtonText) throws HeadlessException {
        return showDialog(approveButtonText);
    }

    /**
     * Blocks the caller until the modal panel closes, because invokeAndWait runs the body on the
     * AWT Mac message loop. The one-element array lets the anonymous Runnable hand its result
     * back, since it cannot assign a local variable. A native return of 1 means approve and 0
     * means cancel; any other value leaves ERROR_OPTION, and no event is sent for it.
     */
    private int showDialog(final String approveButtonText) {


        final int[] result = new int[1];

        result[0] = JFileChooser.ERROR_OPTION;

        AwtMacMessageLoop.getInstance().invokeAndWait(new Runnable() {

            @Override
            public void run() {

                // This pool is always created because the body runs on the loop thread, where
                // isRequireExplicitCleanup is false, so the helpers called below skip their own
                // pools and rely on this one.
                NSAutoreleasePool autoreleasePool = NSAutoreleasePool.alloc();
                autoreleasePool.init();

                passDialogParametersToNSPanel(approveButtonText);

                long returnValue;

                _isShowing = true;
                if (allowedTypes != null) {
                    returnValue = getDialog().runModalForTypes(allowedTypes).getValue();
                } else {
                    returnValue = getDialog().runModal().getValue();
                }
                _isShowing = false;

                if (returnValue == 1L) {
                    // The selection must be read before dumpDialog releases the panel; afterwards
                    // getSelectedFile and getSelectedFiles answer from _files alone.
                    refreshFiles();
                    result[0] = JFileChooser.APPROVE_OPTION;
                } else if (returnValue == 0L) {
                    result[0] = JFileChooser.CANCEL_OPTION;
                }

                //remember current directory for the next time
                getCurrentDirectory();

                // Releasing the panel after every showing means each showDialog builds a new panel
                // and copies all stored settings onto it again.
                dumpDialog();

                autoreleasePool.drain();
            }
        });

        // Listeners are notified after invokeAndWait returns, so they run on the caller's thread
        // rather than the message loop thread.
        if (result[0] == JFileChooser.APPROVE_OPTION) {
            notifyListeners("ApproveSelection");
        } else if (result[0] == JFileChooser.CANCEL_OPTION) {
            notifyListeners("CancelSelection");
        }

        return result[0];
    }

    /**
     * A null or empty text keeps the panel's default button label; showOpenDialog and
     * showSaveDialog always pass null.
     */
    private void setPromptToNSPanel(String approveButtonText) {
        if (approveButtonText != null && approveButtonText.length() != 0) {
            getDialog().setPrompt(approveButtonText);
        }
    }

    /**
     * Open panels contribute every chosen entry, and save panels contribute the single chosen
     * name. In the URL branches entries that map to no path are skipped, so the list can hold
     * fewer files than the panel reports.
     */
    private void refreshFiles() {
        _files.clear();

        NSAutoreleasePool autoreleasePool = null;
        if (isRequireExplicitCleanup()) {
            autoreleasePool = NSAutoreleasePool.alloc();
            autoreleasePool.init();
        }

        if (getDialogType() == JFileChooser.OPEN_DIALOG) {
            if (MINOR_OS_VERSION < SNOW_LEOPARD_MINOR_OS_VERSION) {
                NSArray files = new NSArray(((NSOpenPanel)getDialog()).filenames());
                long filesCount = files.count().getValue();

                for (int i = 0; i < filesCount; i++) {
                    NSString fileName = new NSString(files.objectAtIndex(new UInt16(i)));
                    _files.add(new File(fileName.cString().getValue()));
                }
            } else {
                Pointer.Void pointerToArrayOfURLs = ((NSOpenPanel)getDialog()).URLs();
                NSArray arrayOfURLs = new NSArray(pointerToArrayOfURLs);
                long urlsCount = arrayOfURLs.count().getValue();

                for (int i = 0; i < urlsCount; i++) {
                    Pointer.Void pointerToURL = arrayOfURLs.objectAtIndex(new UInt16(i));
                    File fileFromNsUrl = getFileFromNsUrl(pointerToURL);
                    if (fileFromNsUrl != null) {
                        _files.add(fileFromNsUrl);
                    }
                }
            }
        } else {
            if (MINOR_OS_VERSION < SNOW_LEOPARD_MINOR_OS_VERSION) {
                Pointer.Void pointerToFileName = getDialog().filename();
                File fileFromNsString = getFileFromNsString(pointerToFileName);
                if (fileFromNsString != null) {
                    _files.add(fileFromNsString);
                }
            } else {
                Pointer.Void pointerToFileUrl = getDialog().URL();
                File fileFromNsUrl = getFileFromNsUrl(pointerToFileUrl);
                if (fileFromNsUrl != null) {
                    _files.add(fileFromNsUrl);
                }
            }
        }

        if (autoreleasePool != null && isRequireExplicitCleanup()) {
            autoreleasePool.drain();
        }
    }

    /**
     * The directory is set before the selected file so that the name field applies inside the
     * directory already shown, and the mode is set on the same panel instance that getDialog
     * created here.
     */
    private void passDialogParametersToNSPanel(String approveButtonText) {
        NSSavePanel nsSavePanel = getDialog();
        setPromptToNSPanel(approveButtonText);
        setFileSelectionModeToNSPanel(_fileSelectionMode);
        setCurrentDirectoryToNSPanel(_currentDirectory);

        if (MINOR_OS_VERSION <= SNOW_LEOPARD_MINOR_OS_VERSION ) {
            nsSavePanel.setAllowsOtherFileTypes(true);

            nsSavePanel.setExtensionHidden(false);
        }

        setDialogTitleToNSPanel(_dialogTitle);

        setMultipleSelectionEnabledToNSPanel(_allowMultipleSelection);
        if (!_files.isEmpty()) {
            setSelectedFileToNSPanel(_files.get(0));
        }
        setDialogTitleToNSPanel(_dialogTitle);
        // The extension array is rebuilt on each showing from the whole set, and the same array is
        // later passed to runModalForTypes by showDialog.
        if (fileExtensions != null && !fileExtensions.isEmpty()) {

            int numberOfFileExtensions = fileExtensions.size();

            allowedTypes = NSMutableArray.NSMutableArray_arrayWithCapacity(new UInt16(numberOfFileExtensions));
            for (String fileExtension : fileExtensions) {
                NSString nsString = NSString.NSString_stringWithString(fileExtension);
                allowedTypes.addObject(nsString);
            }

            nsSavePanel.setAllowedFileTypes(allowedTypes);
        }
    }

    private int getDialogType() {
        return _dialogType;
    }

    private boolean isAllowMultipleSelection() {
        return _allowMultipleSelection;
    }

    private int getFileSelectionMode() {
        return _fileSelectionMode;
    }

    private String getDialogTitle() {
        return _dialogTitle;
    }

    /**
     * The parent is ignored, and setDialogType may release an existing panel so that an open panel
     * is built.
     */
    public int showOpenDialog(Component parent) throws HeadlessException {
        setDialogType(JFileChooser.OPEN_DIALOG);
        return showDialog(null);

    }

    /**
     * The parent is ignored, and setDialogType may release an existing panel so that a save panel
     * is built.
     */
    public int showSaveDialog(Component parent) throws HeadlessException {
        setDialogType(JFileChooser.SAVE_DIALOG);
        return showDialog(null);
    }

    /**
     * Rereads the selection from the panel while one exists; otherwise the stored selection is
     * returned.
     */
    public File getSelectedFile() {
        // Since showDialog releases the panel before returning, a reread happens only while
        // settings are being pushed to a live panel, and it replaces the stored list.
        File result = null;
        if (_dialog != null) {
            refreshFiles();
        }
        if (_files.size() > 0) {
            result = _files.get(0);
        }
        return result;
    }

    /**
     * If set file is in the directory other than the current then the directory will be set to the
     * containing directory of the file.
     *
     * @param file The selected file.
     */
    public void setSelectedFile(File file) {

        // A missing containing directory makes setCurrentDirectory throw here, before the stored
        // selection changes.
        if (file != null) {
            String newFilePath = extractDirectoryName(file);

            File currentDirectory = getCurrentDirectory();
            String currentFilePath = null;
            if (currentDirectory != null) {
                currentFilePath = currentDirectory.getAbsolutePath();
            }

            if (!newFilePath.equals(currentFilePath)) {
                setCurrentDirectory(new File(newFilePath));
            }
        }

        // A null file is stored as a single null entry, so getSelectedFile then returns null.
        _files.clear();
        _files.add(file);

        if (_dialog != null) {
            setSelectedFileToNSPanel(file);
        }
    }

    private void setSelectedFileToNSPanel(File file) {
        NSAutoreleasePool autoreleasePool = null;
        if (isRequireExplicitCleanup()) {
            autoreleasePool = NSAutoreleasePool.alloc();
            autoreleasePool.init();
        }

        // Before minor version 6 the panel has no name field setter in this code, so the file is
        // only stored.
        if (MINOR_OS_VERSION >= SNOW_LEOPARD_MINOR_OS_VERSION) {
            //A null file clears the name field.
            NSString fileNameNSString = new NSString((file != null) ? file.getName() : "");
            getDialog().setNameFieldStringValue(fileNameNSString);
        }
        if (autoreleasePool != null && isRequireExplicitCleanup()) {
            autoreleasePool.drain();
        }

    }

    /**
     * Returns the currently known selected files. If at most one file is known the
     * result is a one-element array holding that file (or null).
     *
     * @return the selected files.
     */
    public File[] getSelectedFiles() {
        // With two or more files, toArray allocates a new array of the list's size, and that array
        // is returned instead of the one-element array.
        File[] result = new File[1];
        File[] resultFiles = _files.toArray(result);
        if (_files.size() > 1) {
            result = resultFiles;
        }
        return result;
    }

    /**
     * The directory is cut at the last occurrence of the file name. For "/tmp/a.txt",
     * lastIndexOf("a.txt") is 5, so the cut starts at 4 and leaves "/tmp". For "/a.txt" the index
     * is 1, the cut starts at 0, and the "/" default is kept.
     */
    private String extractDirectoryName(File file) {
        String directoryName = "/";
        StringBuffer buffer = new StringBuffer(file.getAbsolutePath());
        int directoryNameLength = buffer.lastIndexOf(file.getName()) - 1;
        buffer.delete(directoryNameLength, buffer.length());
        if (directoryNameLength != 0) {
            directoryName = buffer.toString();
        }
        return directoryName;
    }

    /**
     * Listeners run synchronously on the calling thread, in registration order, and all of them
     * receive the same event instance.
     */
    private void notifyListeners(String command) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
        Iterator iterator = actionListeners.iterator();
        while (iterator.hasNext()) {
            ActionListener actionListener = (ActionListener) iterator.next();
            actionListener.actionPerformed(actionEvent);
        }
    }

    private void notifyListenersAsynchronously(final String command) {
        AwtMacMessageLoop.getInstance().invokeLater(new Runnable() {
            public void run() {
                notifyListeners(command);
            }
        });
    }

    private NSSavePanel getDialog() {

        // The panel is created lazily. _dialogType is always OPEN_DIALOG or SAVE_DIALOG, so one
        // case always assigns it.
        if (_dialog == null) {
            NSAutoreleasePool autoreleasePool = null;
            if (isRequireExplicitCleanup()) {
                autoreleasePool = NSAutoreleasePool.alloc();
                autoreleasePool.init();
            }
            switch (getDialogType()) {
                case JFileChooser.OPEN_DIALOG:
                    _dialog = new NSOpenPanel();
                    break;
                case JFileChooser.SAVE_DIALOG:
                    _dialog = new NSSavePanel();
                    break;
            }
            // The retain keeps the panel alive past the drain of any autorelease pool, until
            // dumpDialog releases it.
            _dialog.retain();
            if (autoreleasePool != null && isRequireExplicitCleanup()) {
                autoreleasePool.drain();
            }
        }
        return _dialog;
    }
}
