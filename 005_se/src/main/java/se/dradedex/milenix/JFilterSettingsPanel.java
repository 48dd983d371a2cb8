/*
 * Subclass of ControlPanel that keeps the shared MileNixContext, storing it in the constructor
 * before calling init.
 */
package se.dradedex.milenix;

import se.dradedex.component.ControlPanel;

/**
 * The filter settings panel.
 */
public class JFilterSettingsPanel extends ControlPanel {
	private final MileNixContext context;

	public JFilterSettingsPanel(MileNixContext context) {
		this.context = context;
		init();
	}

	private void init() {
		
	}
}
