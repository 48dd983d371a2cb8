package se.dradedex.component;

import javax.swing.JLabel;

/**
 * A panel showing a heading label.
 */
public class JHeadingPanel extends ControlPanel {
	private JLabel heading;
	
	/**
	 * The heading text is set once here and shown as a label.
	 */
	public JHeadingPanel(String heading) {
		this.heading=new JLabel(heading);
		add(RiverLayout.CENTER,this.heading);
	}
}
