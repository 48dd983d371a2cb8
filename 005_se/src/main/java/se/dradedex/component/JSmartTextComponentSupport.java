/*
 * Adds undo and redo, a right-click edit menu, a replacement paste action and optional spell
 * checking to one text component. The constructor hooks everything up: it records the document's
 * undoable edits, opens the popup on the platform's popup trigger, maps the shortcut key with Z
 * and Y to undo and redo, and reacts to the component's "spelling" client property. The popup is
 * held in a MenuContext that is built lazily and reset to null whenever spell-check state changes,
 * so the next build adds or drops the spell menus. Spell checking is registered only when both the
 * component's "spelling" property and the config preference are true.
 */
package se.dradedex.component;

import io.github.geniot.jortho.SpellChecker;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import se.dradedex.milenix.Config;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

/**
 * This class implements support functions for JTextComponent instances
 *
 */
public class JSmartTextComponentSupport implements UndoableEditListener {

    /**
     * Icons are loaded once, when the class is first initialised, and shared by every instance's
     * actions.
     */
    static Icon undoIcon = Icons.small("undo");
    static Icon redoIcon = Icons.small("redo");
    static Icon cutIcon = Icons.small("cut");
    static Icon copyIcon = Icons.small("copy");
    static Icon pasteIcon = Icons.small("paste");
    static Icon removeSelectionIcon = Icons.small("delete");
    static Icon selectAllIcon = Icons.small("select");
    /**
     * The toolkit's menu shortcut modifier, for example Ctrl on most platforms and Command on
     * macOS.
     */
    static int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

    /**
     * Codes returned by getSelectionStatus and used to enable or disable the edit actions.
     */
    static public final int NO_SELECTION = 0;
    static public final int SOME_SELECTED = 1;
    static public final int ALL_SELECTED = 2;
    
    /**
     * Maximum number of edits the UndoManager keeps; older ones are dropped once this is exceeded.
     */
    static public final int UNDO_LIMIT = 1500;
    
    JTextComponent comp;
    
    private UndoManager undoManager;
        
    /**
     * Null until a popup is first requested; set back to null when spelling state changes so it is
     * rebuilt with or without the spell menus.
     */
    private MenuContext menuContext;

    private boolean allowHTMLEditing;

    /**
     * Opens the text in an html editor and applies the edited result
     */
    private final Action openHtmlEditorAction = new AbstractAction(Msg.get("ui.openHTMLEditor")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            String result = JHtmlEditor.showEditor(comp, comp.getText());
            // A null result from the editor leaves the component's text unchanged.
            if (result != null) {
                comp.setText(result);
            }
        }
    };
    
    public boolean isAllowHTMLEditing() {
        return allowHTMLEditing;
    }

    public void setAllowHTMLEditing(boolean allowHTMLEditing) {
        this.allowHTMLEditing = allowHTMLEditing;
    }

    /**
     * Builds the menu context on the first call and returns the same cached popup afterwards,
     * until spelling changes reset the cache.
     */
    public JPopupMenu getPopupMenu() {
        if (menuContext == null) {
            menuContext = new MenuContext();
        }
        return menuContext.popup;
    }

    public UndoManager getUndoManager() {
        return undoManager;
    }

    public JSmartTextComponentSupport(JTextComponent comp) {
        
        this.comp = comp;
        undoManager = new UndoManager();
        undoManager.setLimit(UNDO_LIMIT);
        comp.getDocument().addUndoableEditListener(this);
        comp.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // Both press and release are checked because platforms differ on which mouse event
                // is the popup trigger.
                if (e.isPopupTrigger()) {
                    doPopup(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    doPopup(e);
                }
            }

        });

        comp.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Undo and redo keys are ignored on a read-only component so its history cannot
                // change its text.
                if (!comp.isEditable()) {
                    return;
                }
                // The modifiers must equal the shortcut mask exactly, so the same key with Shift
                // or another extra modifier added does nothing here.
                if (e.getKeyCode() == KeyEvent.VK_Z && e.getModifiers() == shortcutMask) {
                    try {
                        undoManager.undo();
                    } catch (CannotUndoException cue) {
                        // A beep signals that there is nothing to undo instead of letting the
                        // exception escape the key handler.
                        Toolkit.getDefaultToolkit().beep();
                    }
                } else if (e.getKeyCode() == KeyEvent.VK_Y && e.getModifiers() == shortcutMask) {
                    try {
                        undoManager.redo();
                    } catch (CannotRedoException ex) {
                        Toolkit.getDefaultToolkit().beep();
                    }
                }                
            }
        });
        // Replacing this action map entry sends the standard paste keystroke to pasteAction
        // instead of the default paste.
        comp.getActionMap().put("paste-from-clipboard", pasteAction);
        // When "spelling" changes, the config preference listener is attached only while spelling
        // is requested, so later preference toggles reach this component. The checker itself is
        // registered only when both flags are true and removed otherwise.
        comp.addPropertyChangeListener("spelling", pce -> {
                Config cfg = Config.getConfig();
                boolean checkSpellingPreference = cfg.isCheckSpelling();
                boolean doCheck = isSpelling();
                if (checkSpellingPreference) {
                    menuContext = null;
                }
                if (doCheck) {
                    cfg.addPropertyChangeListener("checkSpelling", spellingPreferenceListener);
                } else {
                    cfg.removePropertyChangeListener("checkSpelling", spellingPreferenceListener);
                }
                if (doCheck && checkSpellingPreference) {
                    SpellChecker.register(comp, false, false, true, true);
                } else {
                    SpellChecker.unregister(comp);
                }
            });
                
    }

    /**
     * A disabled source gets no menu. Without a cached context a fresh one is built and used for
     * this showing only, and preparePopup refreshes the enabled states before each display.
     */
    public void doPopup(MouseEvent e) {
        boolean enabled = ((Component)e.getSource()).isEnabled();
        if (!enabled) {
            return;
        }        
        MenuContext tmpContext = menuContext;
        if(this.menuContext == null) {
            tmpContext = new MenuContext();
        }
        tmpContext.preparePopup();
        tmpContext.popup.show((Component)e.getSource(), e.getX(), e.getY());
    }
    
    /**
     * Decides whether Paste is enabled: true only if the system clipboard currently offers plain
     * text.
     */
    private boolean isStringInClipboard() {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable t = clipboard.getContents(comp);
        return t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor);
    }  
    
    /**
     * The selection is removed from the document. The caret is then placed where the
     * removed text began, and the removed text is returned.
     */
    private String cutSelection() {
        int start = comp.getSelectionStart();
        int end = comp.getSelectionEnd();
        String selection = comp.getSelectedText();
        try {
            // With no selection, start equals end and a zero-length remove leaves the document
            // unchanged.
            comp.getDocument().remove(start, end - start);
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
        comp.setCaretPosition(start);
        return selection;
    }
    
    /**
     * Compares the selection span with the text length. For example, with "hello", selecting 0 to
     * 5 gives ALL_SELECTED and 1 to 3 gives SOME_SELECTED. Empty text always yields NO_SELECTION,
     * because the zero-span test comes first.
     */
    private int getSelectionStatus() {
        int start = comp.getSelectionStart();
        int end = comp.getSelectionEnd();
        int length = comp.getText().length();
        if(end - start == 0) {
            return NO_SELECTION;
        } else if(end - start == length) {
            return ALL_SELECTED;
        } else if(end > start) {
            return SOME_SELECTED;
        } else {
            return NO_SELECTION;
        }
    }
    
    @Override
    public void undoableEditHappened(UndoableEditEvent e) {
        // Every document edit is pushed onto the undo history; this is the only place edits enter
        // the UndoManager.
        undoManager.addEdit(e.getEdit());
    }
    
    /**
     * Replaces the selection with clipboard text, or inserts it at the caret when nothing is
     * selected. The remove and the insert reach the UndoManager as two separate edits.
     */
    Action pasteAction = new AbstractAction(Msg.get("edit.paste"), pasteIcon) {
        public void actionPerformed(ActionEvent e) {
            if (!comp.isEditable()) {
                return;
            }
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable t = clipboard.getContents(comp);
            if (t == null) {
                return;
            }
            try {
                // Clipboard content that is not text throws UnsupportedFlavorException, which is
                // caught below and leaves the document untouched.
                String content = (String) t.getTransferData(DataFlavor.stringFlavor);
                int start = comp.getSelectionStart();
                int end = comp.getSelectionEnd();
                Document doc = comp.getDocument();
                doc.remove(start, end-start);
                doc.insertString(start, content, null);

                // An optional Consumer stored under the client property "onPaste" receives the
                // pasted text after it has been inserted.
                Consumer<String> onPaste = (Consumer<String>) comp.getClientProperty("onPaste");
                if (onPaste != null) {
                    onPaste.accept(content);
                }
            } catch (IOException | UnsupportedFlavorException | BadLocationException ex) {
                ex.printStackTrace();
            }
        }
    };
    
    /**
     * True only when the property holds Boolean.TRUE; an absent or null property counts as false.
     */
    public boolean isSpelling() {
        return Boolean.TRUE.equals(comp.getClientProperty("spelling"));
    }
    /**
     * Follows the config preference while spelling is requested. Both branches drop the cached
     * menu so the spell menus appear or disappear on the next build.
     */
    private final PropertyChangeListener spellingPreferenceListener = pce -> {
        Boolean active = (Boolean) pce.getNewValue();
        if (active) {
            menuContext = null;
            SpellChecker.register(comp, false, false, true, true);
        } else {
            menuContext = null;
            SpellChecker.unregister(comp);
        }
    };
    
    /**
     * Storing the flag fires the "spelling" property listener installed in the constructor
     * whenever the value changes.
     */
    void setSpelling(boolean doCheck) {
        comp.putClientProperty("spelling", doCheck);
    }
    
    /**
     * Holds one popup and its edit actions; the menu layout is fixed at construction, while
     * preparePopup updates only the enabled states.
     */
    private class MenuContext {
        
        private JPopupMenu popup;
               
        public MenuContext() {
            popup = new JPopupMenu();
            boolean checkSpellingPreference = Config.getConfig().isCheckSpelling();

            // Spell menus are added only when spelling is requested, the preference is on and the
            // checker has a current locale.
            if (isSpelling() && checkSpellingPreference && SpellChecker.getCurrentLocale() != null) {
                popup.add(SpellChecker.createCheckerMenu());
                popup.add(SpellChecker.createLanguagesMenu());
                popup.addSeparator();
            }

            popup.add(undoAction);
            popup.add(redoAction);
            popup.addSeparator();

            popup.add(cutAction);
            popup.add(copyAction);
            popup.add(pasteAction);
            popup.add(deleteAction);
            popup.addSeparator();
            
            popup.add(selectAllAction);
        }

        void preparePopup() {
            // Undo and redo need an editable component and available history, matching the
            // keyboard handler's rules.
            undoAction.setEnabled(comp.isEditable() && undoManager.canUndo());
            redoAction.setEnabled(comp.isEditable() && undoManager.canRedo());

            int status = getSelectionStatus();
            cutAction.setEnabled(status != NO_SELECTION);
            copyAction.setEnabled(status != NO_SELECTION);
            pasteAction.setEnabled(isStringInClipboard());
            deleteAction.setEnabled(status != NO_SELECTION);
            selectAllAction.setEnabled(status != ALL_SELECTED);

            // On read-only components only Copy and Select All can stay enabled.
            if (!comp.isEditable()) {
                cutAction.setEnabled(false);
                pasteAction.setEnabled(false);
                deleteAction.setEnabled(false);
            }
        }
        
        Action undoAction = new AbstractAction(Msg.get("edit.undo"), undoIcon) {
            public void actionPerformed(ActionEvent e) {
                undoManager.undo();
            }
        };
        
        Action redoAction = new AbstractAction(Msg.get("edit.redo"), redoIcon) {
            public void actionPerformed(ActionEvent e) {
                undoManager.redo();
            }
        };
        
        Action cutAction = new AbstractAction(Msg.get("edit.cut"), cutIcon) {
            public void actionPerformed(ActionEvent e) {
                // The text is removed from the document first and then placed on the system
                // clipboard.
                String selection = cutSelection();
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(new StringSelection(selection), null);
            }
        };
        
        Action copyAction = new AbstractAction(Msg.get("edit.copy"), copyIcon) {
            public void actionPerformed(ActionEvent e) {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(new StringSelection(comp.getSelectedText()), null);
            }
        };
        
        Action deleteAction = new AbstractAction(Msg.get("edit.delete"), removeSelectionIcon) {
            public void actionPerformed(ActionEvent e) {
                cutSelection();
            }
        };
        
        Action selectAllAction = new AbstractAction(Msg.get("edit.selectAll"), selectAllIcon) {
            public void actionPerformed(ActionEvent e) {
                // Focus is requested first so that the selection is shown once it is made.
                comp.requestFocusInWindow();
                comp.selectAll();
            }
        };
    }
}
