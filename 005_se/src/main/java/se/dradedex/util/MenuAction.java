package se.dradedex.util;

import java.beans.PropertyChangeEvent;

import javax.swing.Action;
import javax.swing.Icon;

import se.dradedex.component.DeferredSVGIcon;

/**
 * Action wrapper that should be used when the action will be
 * put as a menu item in a menu.
 *
 */
public class MenuAction extends AliasAction {

	public MenuAction(Action target) {
		super(target);
		adjustIcon();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);
		// Rechecks on every small icon change so a replaced icon gets the same treatment.
		if (evt.getPropertyName().equals(Action.SMALL_ICON)) {
			adjustIcon();
		}
	}
	
	private void adjustIcon() {
		Icon icon = (Icon) getValue(Action.SMALL_ICON);
		if (icon instanceof DeferredSVGIcon) {
			// Only Mac dark look and feel is affected; the clone leaves the original icon instance
			// unchanged.
			if (Platform.isMac() && Platform.isDarkLookAndFeel()) {
				// Use a copy of the icon without color adaptation
				DeferredSVGIcon iconClone = ((DeferredSVGIcon) icon).cloneMe();
				iconClone.setAdaptColors(false);
				super.putValue(Action.SMALL_ICON, iconClone);
			}
		}
	}
}
