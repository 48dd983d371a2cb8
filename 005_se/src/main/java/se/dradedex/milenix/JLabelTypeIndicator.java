/*
 * Displays the configured label type as coloured text inside a bordered label with a tooltip, and
 * opens a popup of label-type menu items on any mouse press. It listens to Config for "labelType"
 * and "language" changes, and both paths redraw the text and colour through updateStatus.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import se.dradedex.util.Multilingual;

/**
 * Shows the current label type to use.
 */
class JLabelTypeIndicator extends JComponent implements Multilingual {
	private JLabel label = new JLabel();
	private JPopupMenu popup = new JPopupMenu();

	public JLabelTypeIndicator() {
		init();
	}
	
	private void init() {
		setLayout(new BorderLayout());
		label.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
		setToolTipText(Msg.get("ui.labelType"));
		label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 1, 0, 1,
				MileNixColor.border), BorderFactory.createEmptyBorder(0, 5, 0, 5)));
		setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

		// Both listeners are registered on the shared Config and are not removed in this class, so
		// they stay active for as long as Config holds them.
		Config.getConfig().addPropertyChangeListener("labelType",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						updateStatus();
					}
				});		
		Config.getConfig().addPropertyChangeListener("language", new PropertyChangeListener() {			
			public void propertyChange(PropertyChangeEvent evt) {
				languageUpdated();
			}
		});		
		
		add(label, BorderLayout.CENTER);
		
		// The context's frame and its albumExplorer must already exist when this indicator is
		// built, because the popup's items are taken from there once.
		for (JMenuItem item : MileNixContext.getInstance().getFrame().albumExplorer.createLabelTypeItems())
			popup.add(item);
		
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			private void showPopup(MouseEvent e) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
		
		// Sets the initial text and colour, since the listeners fire only on later changes.
		updateStatus();
	}

	/**
	 * The colour comes from MileNixColor.getColorFor, so each label type gets its own colour.
	 */
	private void updateStatus() {
		Config.LabelType lt = Config.getConfig().getLabelType();
		label.setText(lt.toString());
		label.setForeground(MileNixColor.getColorFor(lt));
	}

	public void languageUpdated() {
		setToolTipText(Msg.get("ui.labelType"));
		updateStatus();
	}
}
