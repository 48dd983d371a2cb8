/*
 * Keeps the field's document to digits by filtering every change before it reaches the document.
 * Typed and pasted text both go through one check in replace. A rejected change beeps and leaves
 * the text exactly as it was. The field is right-aligned, as numbers usually are.
 */
package se.dradedex.component;

import java.awt.Toolkit;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field taking digits only.
 */
public class JNumberField extends JSmartTextField {

    public JNumberField(int columns) {
        super(columns);
        setHorizontalAlignment(TRAILING);
        ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
                // Routing inserts through replace with length 0 lets one check cover typing,
                // pasting and programmatic inserts.
                replace(fb, offset, 0, text, attr);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                // Null text means a plain deletion and an empty string passes allMatch, so
                // removing characters always works; any non-digit rejects the whole piece, so
                // pasting "12a" inserts nothing.
                if (text == null || text.chars().allMatch(Character::isDigit)) {
                    super.replace(fb, offset, length, text, attrs);
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            }
        });
    }
}
