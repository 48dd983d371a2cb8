/*
 * A JTextField whose constructors each attach a JSmartTextComponentSupport, which supplies undo,
 * the edit popup and spell checking. Spelling calls are delegated to the support object and return
 * the field for chaining.
 */
package se.dradedex.component;

import java.util.function.Consumer;

import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * A text field with undo and a popup menu. 
 *
 */
public class JSmartTextField extends JTextField implements SupportsSpelling<JSmartTextField> {        
    
    private JSmartTextComponentSupport support;

    public JSmartTextField() {
        makeSmart();
    }

    public JSmartTextField(int columns) {
        super(columns);
        makeSmart();
    }

    public JSmartTextField(String text) {
        super(text);
        makeSmart();
    }

    public JSmartTextField(String text, int columns) {
        super(text, columns);
        makeSmart();
    }

    public JSmartTextField(Document doc, String text, int columns) {
        super(doc, text, columns);
        makeSmart();
    }

    private void makeSmart() {
        this.support = new JSmartTextComponentSupport(this);
    }

    public JPopupMenu getPopupMenu() {
        return support.getPopupMenu();
    }
    
    /**
     * Clearing the undo history after setting the text keeps the initial value from being undone,
     * which would otherwise empty the field.
     */
    public void setInitialText(String text) {
        setText(text);
        if(support != null) {
            support.getUndoManager().discardAllEdits();
        }
    }

    @Override
    public boolean isSpelling() {
        return support.isSpelling(); 
    }

    @Override
    public JSmartTextField setSpelling(boolean doCheck) {
        support.setSpelling(doCheck); return this;
    }

    @Override
    public JSmartTextField spelling() {
        return setSpelling(true); 
    }        

    /**
     * Passes insert, remove and attribute-change events to one consumer; it is attached to the
     * document the field holds at the time of the call.
     */
    public void onChange(Consumer<DocumentEvent> listener) {
        getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                listener.accept(e);
            }

            public void removeUpdate(DocumentEvent e) {
                listener.accept(e);
            }

            public void changedUpdate(DocumentEvent e) {
                listener.accept(e);
            }
        });
    }
}
