/*
 * Two listeners work on the field. Single-character inserts schedule a completion after the
 * document event ends, and Tab or Enter accepts a completion that is pending. The completing flag
 * marks the text this class inserts itself, so those inserts never start another completion. A
 * completion counts as pending while a selection runs to the end of the text, which is how
 * complete leaves it.
 */
package se.dradedex.component;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * Completes the word being typed in a text component from a word list: the rest of the first
 * matching word is put after the caret, selected, so typing on replaces it. Tab takes the
 * completion and adds the postfix, Enter takes it as it is. Words are separated by the separator
 * characters; with none, the whole text is one word.
 */
public class Autocompleter {
    private final JTextComponent field;
    private final WordList words;
    private String postfix = ", ";
    private String separatorChars = ",;";
    private boolean completing;

    public Autocompleter(JTextComponent field, WordList words) {
        this.field = field;
        this.words = words;
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // Only one-character inserts, as from typed keys, trigger completion, so pastes do
                // not. A Swing document may not be changed inside its own listener, hence
                // invokeLater.
                if (!completing && e.getLength() == 1) {
                    int end = e.getOffset() + 1;
                    SwingUtilities.invokeLater(() -> complete(end));
                }
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        field.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Pending means some text is selected and the selection reaches the end of the
                // document.
                boolean pending = field.getSelectionStart() != field.getSelectionEnd()
                        && field.getSelectionEnd() == field.getDocument().getLength();
                if (!pending) return;
                if (e.getKeyCode() == KeyEvent.VK_TAB) {
                    accept(true);
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Enter is not consumed, so the field's own Enter handling still runs after
                    // the completion is taken.
                    accept(false);
                }
            }
        });
    }

    public void setPostfix(String postfix) {
        this.postfix = postfix;
    }

    public void setSeparatorChars(String separatorChars) {
        this.separatorChars = separatorChars;
    }

    private void complete(int end) {
        try {
            // Gives up if the caret moved or the text changed since the insert, or if the insert
            // was not at the end of the text.
            if (field.getCaretPosition() != end || end != field.getDocument().getLength()) return;
            String text = field.getDocument().getText(0, end);
            int start = 0;
            // Scans back for the last separator; the word starts after it, or at 0 when there is
            // none. For "red, bl" with ",;", start is 4 and the trimmed prefix is "bl".
            for (int i = end - 1; i >= 0; i--) {
                if (separatorChars.indexOf(text.charAt(i)) >= 0) {
                    start = i + 1;
                    break;
                }
            }
            String prefix = text.substring(start).replaceFirst("^\\s+", "");
            if (prefix.isEmpty()) return;
            String word = words.complete(prefix);
            // Nothing is added when no word matches or the match adds no characters.
            if (word == null || word.length() <= prefix.length()) return;
            completing = true;
            field.getDocument().insertString(end, word.substring(prefix.length()), null);
            // Setting the caret to the end and moving it back selects only the added part. If "bl"
            // completes to "blue", "ue" is inserted at 7 and 7 to 9 is selected, so the next typed
            // key replaces it.
            field.setCaretPosition(field.getDocument().getLength());
            field.moveCaretPosition(end);
        } catch (BadLocationException ex) {
            // the text changed meanwhile
        } finally {
            // Reset in finally, so a failed insert cannot leave completion switched off.
            completing = false;
        }
    }

    private void accept(boolean addPostfix) {
        // Putting the caret at the end drops the selection and keeps the completed text.
        int end = field.getDocument().getLength();
        field.setCaretPosition(end);
        // With an empty postfix, Tab only takes the completion.
        if (addPostfix && !postfix.isEmpty()) {
            try {
                completing = true;
                field.getDocument().insertString(end, postfix, null);
            } catch (BadLocationException ex) {
                // cannot happen at the end
            } finally {
                completing = false;
            }
        }
    }
}
