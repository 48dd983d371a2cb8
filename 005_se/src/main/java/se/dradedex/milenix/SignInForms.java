package se.dradedex.milenix;

import com.formdev.flatlaf.util.UIScale;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import se.dradedex.util.Platform;

/**
 * Helpers shared by the sign-in cards.
 */
final class SignInForms
{
	/** Padding for the text fields of the cards. */
	static final String FIELD_STYLE = "margin: 6,8,6,8";

	private SignInForms()
	{
	}

	/** Locks the card: fixed, escape closes, mac window styling. */
	static void card(JDialog dialog, Action closeAction)
	{
		dialog.setResizable(false);
		// Window closing is routed to closeAction, so the title-bar close and Escape behave the
		// same.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				// closeAction must cope with a null event here.
				closeAction.actionPerformed(null);
			}
		});
		dialog.getRootPane().registerKeyboardAction(closeAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		if (Platform.isMac())
		{
			// On macOS the content extends under a transparent title bar, hence the larger top
			// inset in panel().
			dialog.getRootPane().putClientProperty("apple.awt.fullWindowContent", true);
			dialog.getRootPane().putClientProperty("apple.awt.transparentTitleBar", true);
			dialog.getRootPane().putClientProperty("apple.awt.windowTitleVisible", false);
		}
	}

	/** A panel with app icon and title, ready for fields. */
	static JPanel panel(String heading)
	{
		// Insets are top, right, bottom, left: 40 or 28 on top, 32/24/32 on the other sides.
		JPanel panel = new JPanel(new MigLayout("wrap 2, fillx, insets "
				+ (Platform.isMac() ? 40 : 28) + " 32 24 32",
				"[grow][]"));
		panel.add(new JLabel(appIcon(56)), "span 2, center, gapbottom 10");
		JLabel title = new JLabel(heading);
		title.putClientProperty("FlatLaf.styleClass", "h2");
		panel.add(title, "span 2, center, gapbottom 22");
		return panel;
	}

	/**
	 * Labels sit above their fields; password fields get a reveal button.
	 */
	static void addField(JPanel panel, JLabel label, JComponent field)
	{
		label.setLabelFor(field);
		String style = FIELD_STYLE;
		if (field instanceof JPasswordField)
			style += "; showRevealButton: true";
		field.putClientProperty("FlatLaf.style", style);
		panel.add(label, "span 2, gapbottom 3");
		panel.add(field, "span 2, growx, wmin 296lp, gapbottom 14");
	}

	/** The card's primary action. */
	static void addPrimaryButton(JPanel panel, JButton b)
	{
		b.putClientProperty("FlatLaf.style", "margin: 7,12,7,12; font: bold");
		b.setIcon(null); // the card action is just text
		panel.add(b, "span 2, growx, gaptop 18");
	}

	static void addFooter(JPanel panel, String text, JComponent link)
	{
		// a centered flow panel keeps the muted lead-in close to the link
		JPanel footer = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
		JLabel label = new JLabel(text);
		label.setForeground(UIManager.getColor("Label.disabledForeground"));
		footer.add(label);
		footer.add(link);
		panel.add(footer, "span 2, center, gaptop 22");
	}

	/**
	 * Paints the first window icon smoothly scaled to the given size.
	 */
	static Icon appIcon(int size)
	{
		// Assumes at least one window icon; an empty list throws here.
		final Image image = MileNixFrameIcons.getInstance().getWindowIcons().get(0);
		// Scaled once when the icon is created; a later change of the UI scale is not picked up.
		final int scaled = UIScale.scale(size);
		return new Icon()
		{
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y)
			{
				// Paints on a copy so the rendering hints do not leak into the caller's Graphics.
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				g2.drawImage(image, x, y, scaled, scaled, null);
				g2.dispose();
			}

			@Override
			public int getIconWidth()
			{
				return scaled;
			}

			@Override
			public int getIconHeight()
			{
				return scaled;
			}
		};
	}
}
