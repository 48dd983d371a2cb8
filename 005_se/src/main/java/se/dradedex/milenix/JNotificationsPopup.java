/*
 * Rebuilds a popup menu from the manager's old notifications each time updateNotifications runs:
 * one item per notification, with an error or information icon, then a Clear entry. If there are
 * none, the menu holds a single disabled item. Choosing an item marks that notification as not
 * dismissed and hands it back to the manager to show.
 */
package se.dradedex.milenix;

import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

import se.dradedex.component.JNotification;
import se.dradedex.util.LambdaAction;

/**
 * Lists the notifications shown before. Choosing one shows it again.
 */
@SuppressWarnings("serial")
public class JNotificationsPopup extends JPopupMenu {

	private final MileNixFrame.NotificationManager manager;

	public JNotificationsPopup(MileNixFrame.NotificationManager manager) {
		this.manager = manager;
		updateNotifications();
	}

	/**
	 * Fills the popup from the manager's old notifications.
	 */
	public void updateNotifications() {
		removeAll();
		List<JNotification> old = manager.getOldNotifications();
		if (old.isEmpty()) {
			JMenuItem none = new JMenuItem(Msg.get("ui.noNotifications"));
			none.setEnabled(false);
			add(none);
			return;
		}
		for (JNotification n : old) {
			// A notification whose content is a text component shows that component's text; any
			// other shows its own text.
			String text = n.getContent() instanceof JTextComponent ? ((JTextComponent) n.getContent()).getText() : n.getText();
			// The text is wrapped in html unless it already starts with the tag, so markup renders
			// in the item.
			JMenuItem item = new JMenuItem(text.startsWith("<html>") ? text : "<html>" + text + "</html>",
					n.getType() == JNotification.Type.ERROR ? Icons.small("warning-1") : Icons.small("information"));
			item.addActionListener(e -> {
				n.setDismissed(false);
				n.setVisible(true);
				manager.showNotification(n);
			});
			add(item);
		}
		addSeparator();
		add(new LambdaAction<>(Msg.get("ui.clear"), manager::clearOldNotifications));
	}
}
