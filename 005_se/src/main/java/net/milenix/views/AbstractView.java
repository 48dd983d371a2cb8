package net.milenix.views;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Window;
import java.io.FileNotFoundException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.EditListener;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.structure.Transformer;
import se.dradedex.util.Debug;

/**
 * A view built by a transformer, whose settings are those of the transformer. Its user
 * interface shows the view's icon and name beside the settings from
 * {@link #getUserInterfaceComponent}, and edits the transformer: Cancel puts back a copy taken
 * when the interface was made, OK stores the view with its folder.
 */
public abstract class AbstractView<T extends Transformer> implements View {

    protected T transformer;

    /**
     * Run when a setting has been edited, to fit the dialog to the changed settings.
     */
    protected transient Runnable onLeaveEdit;

    /** The transformer as it was when the user interface was made */
    private transient T unedited;

    protected AbstractView(T transformer) {
        this.transformer = transformer;
    }

    @Override
    public T getTransformer() {
        return transformer;
    }

    public void setTransformer(T transformer) {
        this.transformer = transformer;
    }

    /**
     * The settings of the view, null for none.
     */
    protected JComponent getUserInterfaceComponent(ViewAlbumObject viewObject, MileNixExplorer context) {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public JComponent getUserInterface(ViewAlbumObject viewObject, MileNixExplorer context) {
        unedited = (T) transformer.copy();
        EditPanel ui = new EditPanel(viewObject);
        onLeaveEdit = () -> {
            Window window = SwingUtilities.getWindowAncestor(ui);
            if (window != null) {
                window.pack();
            }
        };
        JLabel title = new JLabel(getName(), getIcon(), JLabel.CENTER);
        title.setVerticalTextPosition(JLabel.BOTTOM);
        title.setHorizontalTextPosition(JLabel.CENTER);
        title.setVerticalAlignment(JLabel.TOP);
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        ui.add(title, BorderLayout.WEST);
        JComponent settings = getUserInterfaceComponent(viewObject, context);
        if (settings != null) {
            ui.add(settings, BorderLayout.CENTER);
        }
        return ui;
    }

    @Override
    public void cancelEdit() {
        if (unedited != null) {
            transformer = unedited;
            unedited = null;
        }
    }

    /**
     * The user interface; when editing ends it stores the view with the view folder.
     */
    private class EditPanel extends JPanel implements EditListener {

        private final ViewAlbumObject viewObject;

        EditPanel(ViewAlbumObject viewObject) {
            super(new BorderLayout(16, 0));
            this.viewObject = viewObject;
            setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        }

        @Override
        public void setAlbumObject(AlbumObject ao) {
            if (ao == null && viewObject != null) {
                unedited = null;
                viewObject.getProperties().put("view", AbstractView.this);
                try {
                    viewObject.getProperties().store();
                } catch (FileNotFoundException ex) {
                    Debug.showErrorDialog(this, ex);
                }
            }
        }
    }
}
