/*
 * Shows an undecorated start window with the program name, version and an indeterminate progress
 * bar. onError turns it into an error report: it renders the stack trace on the calling thread,
 * then, on the event dispatch thread, shows the trace in a scrollable, read-only text area and
 * ends the program with status 1.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Window shown while the program starts. A failure during the start is reported from here, and
 * the program then ends.
 */
@SuppressWarnings("serial")
public class SplashScreen extends JWindow {

	private final JProgressBar progress = new JProgressBar();

	public SplashScreen() {
		setIconImages(MileNixFrameIcons.getInstance().getWindowIcons());
		JPanel content = new JPanel(new BorderLayout(0, 16));
		content.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(MileNixColor.border),
				BorderFactory.createEmptyBorder(32, 48, 24, 48)));
		JLabel title = new JLabel("MileNix", SwingConstants.CENTER);
		title.setFont(title.getFont().deriveFont(Font.PLAIN, 32f));
		JLabel version = new JLabel(AlbumBean.getDisplayVersion(), SwingConstants.CENTER);
		progress.setIndeterminate(true);
		content.add(title, BorderLayout.NORTH);
		content.add(version, BorderLayout.CENTER);
		content.add(progress, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
		// A null component centres the window on the screen.
		setLocationRelativeTo(null);
	}

	/**
	 * Shows why the start failed, then ends the program.
	 */
	public void onError(Throwable t) {
		StringWriter trace = new StringWriter();
		// The trace is turned into text before queueing, so the dialog code only needs the
		// finished string.
		t.printStackTrace(new PrintWriter(trace));
		SwingUtilities.invokeLater(() -> {
			progress.setIndeterminate(false);
			JTextArea text = new JTextArea(trace.toString(), 12, 60);
			text.setEditable(false);
			JOptionPane.showMessageDialog(this, new JScrollPane(text), Msg.get("ui.errorOccured"), JOptionPane.ERROR_MESSAGE);
			// showMessageDialog blocks until the user closes it, so the program exits only after
			// the trace has been shown.
			setVisible(false);
			System.exit(1);
		});
	}
}
