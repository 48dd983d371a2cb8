package se.dradedex.milenix;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import net.milenix.tasks.BackgroundTask;
import net.milenix.tasks.TaskManager;

import se.dradedex.util.DataSizeFormatter;
import se.dradedex.util.IO;
import se.dradedex.util.StringUtil;

/**
 * Zips a project's whole folder to a sibling {@code .zip} in the background,
 * with a progress bar. The directory is walked once up front to total the
 * bytes for a real percentage.
 */
public class ZipProjectTask extends BackgroundTask {
	private static final TaskManager<ZipProjectTask> manager = new TaskManager<>("Project zipper");

	/** Progress resolution. */
	private static final int STEPS = 1000;

	private final File dir;
	private final File zipFile;

	private ZipProjectTask(AlbumProject ap) {
		super(ap);
		dir = ap.getRootFolder().getFile();
		// Next to the folder, so the zip is not inside the tree being zipped.
		zipFile = new File(dir.getParentFile(), dir.getName() + ".zip");

		setName(Msg.get("ui.zippingTask", StringUtil.limit(ap.getName(), 30)));
		// Indeterminate until the byte total is known.
		ts.setIndeterminate(true);
		ts.setProgress("");
	}

	/**
	 * Zip {@code ap}'s folder to a sibling {@code .zip} in the background and
	 * show the result in the file manager on success. Failures other than an
	 * abort are reported in an error dialog.
	 */
	public static void start(AlbumProject ap) {
		ZipProjectTask task = new ZipProjectTask(ap);
		// Completion is handled on the EDT, where the dialog and file browsing run.
		manager.submit(task).whenCompleteAsync((r, ex) -> {
			if (ex == null) {
				MyDesktop.getDesktop().browseFileDirectory(task.zipFile);
			} else if (!isAbort(ex)) {
				JOptionPane.showMessageDialog(MileNixContext.getInstance().getFrame(), unwrap(ex).getLocalizedMessage(), Msg.get("ui.zipProjectFolder"), JOptionPane.ERROR_MESSAGE);
			}
		}, EDT);
	}

	@Override
	protected Object doInBackground() throws Exception {
		long total;
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			// An array holder, because the lambda cannot assign a local.
			long[] sum = new long[1];
			paths.filter(path -> Files.isRegularFile(path))
				.forEach(p -> {
					// checkpoint() runs for each file during the sizing walk as well as during
					// zipping.
					checkpoint();
					sum[0] += p.toFile().length();
				});
			// At least 1, so an empty folder cannot cause division by zero in the progress math.
			total = Math.max(1, sum[0]);
		}

		ts.setIndeterminate(false);
		AtomicLong done = new AtomicLong();
		IO.zip(dir, zipFile, f -> {
			checkpoint();
			File folder = f.getParentFile();
			// Files at the top show the folder's name; nested ones show the relative path, e.g.
			// "trips/summer".
			ts.setSubMessage(folder.equals(dir) ? dir.getName() : dir.toPath().relativize(folder.toPath()).toString());
			return true;
		}, bytes -> {
			checkpoint();
			long d = done.addAndGet(bytes);
			// Example: 250 MB done of 1000 MB gives 250 * 1000 / 1000 = 250 of 1000 steps.
			ts.setProgress(DataSizeFormatter.formatXofY("progress.processingInfo2", d, total), (int)((d * STEPS) / total), STEPS);
		});
		return zipFile;
	}
}
