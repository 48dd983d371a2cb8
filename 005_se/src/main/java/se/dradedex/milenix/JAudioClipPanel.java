/*
 * Lets the user attach, record or play the audio clip of one album object in a panel laid over the
 * frame. Recording opens a microphone line and hands it to a background thread, which buffers the
 * sound until the line is closed or stops giving data. That thread then writes a WAVE file into
 * the object's attachments and attaches it on the Swing thread. Playback uses a JavaFX
 * MediaPlayer. The fields line and player are the shared state: updateActions enables Record and
 * Play only while both are null and Stop while either is set, and stop and close release both.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JModalPanel;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.LambdaAction;

/**
 * The audio clip of an album object: attaching a sound file, recording one from the microphone and
 * playing it. Shown over the main window.
 */
@SuppressWarnings("serial")
public class JAudioClipPanel extends JModalPanel {

	/**
	 * 44.1 kHz, 16-bit, mono, signed, little-endian PCM, so one frame is 2 bytes.
	 */
	private static final AudioFormat RECORDING_FORMAT = new AudioFormat(44100f, 16, 1, true, false);

	private final AlbumObject ao;

	private final MileNixFrame frame;

	private final JPanel box = new JPanel(new BorderLayout(0, 8));

	private final JLabel status = new JLabel(" ");

	private TargetDataLine line;

	private MediaPlayer player;

	private final Action recordAction = new LambdaAction<>(Msg.get("ui.record"), this::record);

	private final Action playAction = new LambdaAction<>(Msg.get("ui.play"), this::play);

	private final Action stopAction = new LambdaAction<>(Msg.get("ui.stop"), this::stop).enabled(false);

	public JAudioClipPanel(AlbumObject ao, MileNixFrame frame) {
		super(frame);
		this.ao = ao;
		this.frame = frame;
		box.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(MileNixColor.border),
				BorderFactory.createEmptyBorder(12, 16, 12, 16)));
		JLabel title = new JLabel(Msg.get("ui.audioClip") + " \u2013 " + ao.getName());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
		buttons.add(new JButton(recordAction));
		buttons.add(new JButton(playAction));
		buttons.add(new JButton(stopAction));
		buttons.add(new JButton(new LambdaAction<>(Msg.get("ui.attachFile") + "...", this::attachAudioClip)));
		buttons.add(new JButton(new LambdaAction<>(Msg.get("close"), this::close)));
		box.add(title, BorderLayout.NORTH);
		box.add(status, BorderLayout.CENTER);
		box.add(buttons, BorderLayout.SOUTH);
		add(box);
		updateActions();
	}

	@Override
	public void doLayout() {
		Dimension d = box.getPreferredSize();
		// Centres the box horizontally and puts its top a third of the way down, e.g. a 900x600
		// panel and a 300x120 box give x=300, y=160.
		box.setBounds((getWidth() - d.width) / 2, (getHeight() - d.height) / 3, d.width, d.height);
	}

	private void updateActions() {
		boolean busy = line != null || player != null;
		recordAction.setEnabled(!busy);
		// Play also needs an audio attachment to be present.
		playAction.setEnabled(!busy && ao.getAttachments().isPresent(Attachments.Type.AUDIO));
		stopAction.setEnabled(busy);
	}

	/**
	 * Lets the user choose a sound file, which is copied to the attachments and attached.
	 */
	public void attachAudioClip() {
		FileChooser chooser = ChooserFactory.createFileChooser(frame);
		chooser.setFileFilter(new FileNameExtensionFilter(Msg.get("ui.audioClip"), "mp3", "m4a", "aac", "wav", "aif", "aiff"));
		if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
			File f = chooser.getSelectedFile();
			File dest = new File(ao.getAttachments().getAttachmentsDir(true), f.getName());
			try {
				// Copying is skipped when the chosen file already is the destination, so a file is
				// never copied onto itself.
				if (!dest.equals(f)) {
					IO.copyFile(f, dest, true);
				}
				ao.getAttachments().set(dest, Attachments.Type.AUDIO);
				status.setText(dest.getName());
			} catch (IOException ex) {
				Debug.showErrorDialog(frame, ex);
			}
		}
		// Runs after a cancel or a failed copy too, so the buttons follow the current attachment.
		updateActions();
	}

	/**
	 * Readies the panel for recording.
	 */
	public void prepareForRecord() {
		status.setText(Msg.get("ui.record") + "?");
		updateActions();
	}

	private void record() {
		try {
			DataLine.Info info = new DataLine.Info(TargetDataLine.class, RECORDING_FORMAT);
			line = (TargetDataLine) AudioSystem.getLine(info);
			line.open(RECORDING_FORMAT);
		} catch (LineUnavailableException | IllegalArgumentException ex) {
			// Reset so the panel does not count as busy with a line that never opened.
			line = null;
			Debug.showErrorDialog(frame, ex);
			return;
		}
		// A local copy for the thread, because stop sets line to null while the thread still reads
		// from it.
		TargetDataLine recording = line;
		recording.start();
		status.setText(Msg.get("ui.record") + "...");
		updateActions();
		new Thread(() -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Stop closes the line, which ends this loop; a read that returns nothing once the
			// line is no longer active ends it too.
			while (recording.isOpen()) {
				int n = recording.read(buffer, 0, buffer.length);
				if (n > 0) {
					out.write(buffer, 0, n);
				} else if (!recording.isActive()) {
					break;
				}
			}
			byte[] audio = out.toByteArray();
			File dest = new File(ao.getAttachments().getAttachmentsDir(true), IO.baseName(ao.getName()) + ".wav");
			// The frame count is the byte count over the 2-byte frame size, e.g. 88200 bytes give
			// 44100 frames, one second.
			try (AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(audio), RECORDING_FORMAT, audio.length / RECORDING_FORMAT.getFrameSize())) {
				AudioSystem.write(in, AudioFileFormat.Type.WAVE, dest);
				// This runs on the recorder thread, so the attachment, label and buttons are
				// updated on the Swing thread.
				SwingUtilities.invokeLater(() -> {
					ao.getAttachments().set(dest, Attachments.Type.AUDIO);
					status.setText(dest.getName());
					updateActions();
				});
			} catch (IOException ex) {
				SwingUtilities.invokeLater(() -> Debug.showErrorDialog(frame, ex));
			}
		}, "Audio recorder").start();
	}

	/**
	 * Plays the attached clip.
	 */
	public void play() {
		File clip = ao.getAttachments().get(Attachments.Type.AUDIO);
		if (clip == null || !clip.exists()) {
			return;
		}
		try {
			player = new MediaPlayer(new Media(clip.toURI().toString()));
		} catch (RuntimeException ex) {
			Debug.showErrorDialog(frame, ex);
			return;
		}
		// The end-of-media callback comes from a JavaFX thread, so releasing the player and
		// updating the buttons is handed to the Swing thread.
		player.setOnEndOfMedia(() -> SwingUtilities.invokeLater(this::stopPlaying));
		player.play();
		status.setText(Msg.get("ui.play") + ": " + clip.getName());
		updateActions();
	}

	private void stop() {
		// Stopping and closing the line ends the recorder thread's loop, which then saves what was
		// recorded.
		if (line != null) {
			line.stop();
			line.close();
			line = null;
		}
		stopPlaying();
	}

	private void stopPlaying() {
		if (player != null) {
			player.stop();
			player.dispose();
			player = null;
		}
		updateActions();
	}

	@Override
	public void close() {
		// Releases any open line and player before the panel is closed.
		stop();
		super.close();
	}
}
