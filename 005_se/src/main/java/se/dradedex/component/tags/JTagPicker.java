/*
 * Shows a list model's entries as a horizontally wrapping run of tags, with a close button on the
 * right that hides the whole panel. The list gets a fixed FlowListUI, a TagRenderer and a
 * TagListTransferHandler, so its entries can be dragged out of the panel.
 */
package se.dradedex.component.tags;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.plaf.ListUI;

import se.dradedex.component.JPlainButton;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.Msg;
import se.dradedex.util.annotations.ToolTipText;

public class JTagPicker extends JPanel {
	@ToolTipText("ui.tipLabel")
	JList tagList;
	@ToolTipText("close")
	private final JButton closeButton = new JPlainButton(Icons.small("abort"), Icons.small("abort-1"));

	public JTagPicker(ListModel model) {
		super(new BorderLayout());
		init(model);
	}

	private void init(ListModel model) {
		// The list keeps one FlowListUI for its whole life: getUI creates it on first use, and
		// setUI ignores its argument and reinstalls that instance, so a look-and-feel update does
		// not replace it.
		tagList = new JList(model) {
			private ListUI myUI;

			@Override
			public ListUI getUI() {
				if (myUI == null)
					myUI = new FlowListUI();
				return myUI;
			}

			@Override
			public void setUI(ListUI newUI) {
				super.setUI(getUI());
			}
		};
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		closeButton.addActionListener(e -> setVisible(false));

		tagList.setOpaque(false);
		setBackground(MileNixColor.text);
		tagList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		// With no prototype value, each cell is measured on its own, so tags of different text
		// lengths get different widths.
		tagList.setPrototypeCellValue(null);
		// A row count of -1 with HORIZONTAL_WRAP puts as many cells on each row as fit the
		// available width.
		tagList.setVisibleRowCount(-1);
		tagList.setDragEnabled(true);
		tagList.setTransferHandler(new TagListTransferHandler());
		tagList.setCellRenderer(new TagRenderer());
		add(tagList, BorderLayout.CENTER);
		add(closeButton, BorderLayout.EAST);
		Msg.maintainTranslated(this);
	}
}
