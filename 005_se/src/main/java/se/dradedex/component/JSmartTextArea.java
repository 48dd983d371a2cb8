package se.dradedex.component;

import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * Text area with undo, popup menu and spelling support, all handled by its
 * JSmartTextComponentSupport.
 */
public class JSmartTextArea extends JTextArea implements SupportsSpelling<JSmartTextArea>
{
    private static JTextField dummyTextField = new JTextField();
    private JSmartTextComponentSupport support;

    public JSmartTextArea()
    {
        super();
        makeSmart();
    }

    public JSmartTextArea(int rows, int columns)
    {
        super(rows, columns);
        makeSmart();
    }

    public JSmartTextArea(String text)
    {
        super(text);
        makeSmart();
    }

    public JSmartTextArea(String text, int rows, int columns)
    {
        super(text, rows, columns);
        makeSmart();
    }

    public JSmartTextArea(Document doc)
    {
        super(doc);
        makeSmart();
    }

    public JSmartTextArea(Document doc, String text, int rows, int columns)
    {
        super(doc, text, rows, columns);
        makeSmart();
    }

    /**
     * Returns this, so calls can be chained with setSpelling and spelling.
     */
    public JSmartTextArea setAllowHTMLEditing(boolean allow)
    {
        support.setAllowHTMLEditing(allow);
        return this;
    }

    public boolean isAllowHTMLEditing()
    {
        return support.isAllowHTMLEditing();
    }

    public JPopupMenu getPopupMenu()
    {
        return support.getPopupMenu();
    }

    /** Use this method when setting an initial text. This is to avoid an initial undo history that begins with "delete".
     * Can also be used for any other cases where initial text should be set and the undo history start
     * from this state.
     */
    public void setInitialText(String s)
    {
        this.setText(s);
        // support stays null until makeSmart has run at the end of each constructor.
        if (support != null)
        {
            // Clearing the undo history here means undo can never step back to the empty text that
            // came before the initial text.
            support.getUndoManager().discardAllEdits();
        }
    }

    private void makeSmart()
    {
        // Uses the font of a shared text field, so text areas match the look and feel's text field
        // font instead of the text area font.
        this.setFont(dummyTextField.getFont());
        support = new JSmartTextComponentSupport(this);
    }

    @Override
    public boolean isSpelling()
    {
        return support.isSpelling();
    }

    @Override
    public JSmartTextArea setSpelling(boolean doCheck)
    {
        support.setSpelling(doCheck);
        return this;
    }

    @Override
    public JSmartTextArea spelling()
    {
        return setSpelling(true);
    }
}
