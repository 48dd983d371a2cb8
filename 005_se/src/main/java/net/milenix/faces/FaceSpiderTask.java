package net.milenix.faces;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.milenix.component.JProgressManager;
import net.milenix.tasks.BackgroundTask;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.TreeCollection;

/**
 * Background face analysis of the images in a project that still need it.
 * The tree is scanned first (the start folder before the rest), then the images
 * needing analysis are handed to a pool of low-priority workers. Priority work
 * from the service is handled in between. The analysis stores are saved every
 * {@link FaceSpiderTask#SAVE_INTERVAL_MS} and after each folder. The run can be
 * cancelled through the progress panel, or by {@link #stop()}.
 */
final class FaceSpiderTask extends BackgroundTask {

	/** How often the analysis stores are saved while analyzing. */
	private static final long SAVE_INTERVAL_MS = 30_000;

	private final AlbumObject root;
	private final AlbumObject startFolder;
	private final FaceService service;

	private volatile boolean stoppedBySystem;

	/** Set when the user, not {@link #stop()}, aborted the run. */
	private volatile boolean userAborted;

	private long lastSave;
	private int done;
	private FaceTimings timings;

	/** Total number of images queued so far; drives the progress bar. */
	private int total;
	private int changed;

	/** The analysis pool, started lazily once there is something to analyze. */
	private ExecutorService workers;
	private CompletionService<Void> completion;
	private int inFlight;

	private final FaceAnalyzer.LoadMonitor loadMonitor = new FaceAnalyzer.LoadMonitor() {
		@Override
		public void progress( FaceAnalyzer.LoadPhase phase, String detail, long done, long total ) {
			// Engine transfers show the progress panel right away.
			if ( isTransferring( phase, done, total ) )
				showStatusNow();
			showLoadProgress( ts, phase, detail, done, total );
		}

		@Override
		public void checkpoint() {
			FaceSpiderTask.this.checkpoint();
		}
	};

	/** The progress panel appears only after the run has lasted this long. */
	private static final int SHOW_AFTER_MS = 1000;

	/**
	 * @param startFolder the folder analyzed first; may be null
	 */
	FaceSpiderTask( AlbumProject ap, AlbumObject root, AlbumObject startFolder, FaceService service ) {
		super( ap );
		this.root = root;
		this.startFolder = startFolder;
		this.service = service;
		setName( Msg.get( "ui.faceAnalysis" ) );
		setMillisToShow( SHOW_AFTER_MS );
	}

	/** Stops analysis without counting it as a user abort. */
	void stop() {
		// The flag must be set before requestAbort, or onAbortRequested would count this stop as
		// the user's abort.
		stoppedBySystem = true;
		requestAbort();
	}

	/** Whether the user, rather than {@link #stop()}, aborted the run. */
	boolean isUserAborted() {
		return userAborted;
	}

	/** An abort counts as the user's only when the task wasn't already stopped by {@link #stop()}. */
	@Override
	protected void onAbortRequested() {
		if ( !stoppedBySystem )
			userAborted = true;
		abort();
	}

	@Override
	protected Object doInBackground() throws Exception {
		// Low priority: analysis must not slow the rest of the app down.
		Thread thread = Thread.currentThread();
		// Restored in the finally block.
		int oldPriority = thread.getPriority();
		thread.setPriority( Thread.MIN_PRIORITY );
		try {
			timings = service.startTimings();
			long scanStart = System.nanoTime();
			long scanCpuStart = cpuNanos();
			ts.setIndeterminate( true );
			ts.setSubMessage( Msg.get( "ui.faceAnalysisScanning" ) );
			ts.setProgress( "" );
			List<FolderWork> work = new ArrayList<>();
			Map<File, Set<String>> dirs = new LinkedHashMap<>();
			int images = 0;
			// Priority work is handled between folders so requested images are not held up by a
			// long scan.
			for ( AlbumObject folder : folders() ) {
				checkpoint();
				processPriority();
				FolderWork w = new FolderWork();
				for ( AlbumObject ao : folder.getChildren( ao -> ao.getCategory() == Category.image && ao.isIncluded() ) ) {
					images++;
					File f = FaceService.entryFile( ao );
					// Directories of every included image, analyzed or not, with the names found
					// there, so removeMissing can clean up each of them at the end.
					if ( f != null )
						dirs.computeIfAbsent( f.getParentFile(), d -> new HashSet<>() ).add( f.getName() );
					FaceService.Need need = service.analysisNeed( ao );
					if ( need != FaceService.Need.NONE ) {
						w.images.add( ao );
						if ( need == FaceService.Need.CHANGED )
							changed++;
					}
				}
				total += w.images.size();
				work.add( w );
			}
			long scanMillis = ( System.nanoTime() - scanStart ) / 1_000_000;
			// Left out when cpuNanos reports -1.
			String scanCpu = scanCpuStart < 0 ? "" : ", CPU " + ( ( cpuNanos() - scanCpuStart ) / 1_000_000 ) + " ms";
			if ( total > 0 ) {
				if ( debug() )
					System.out.println( "Faces: " + total + " images to analyze (" + ( total - changed ) + " new, " + changed + " changed since analyzed), " + images + " checked in " + scanMillis + " ms" + scanCpu );
			}
			else if ( !service.hasPriorityWork() && workers == null ) {
				if ( debug() )
					System.out.println( "Faces: all " + images + " images analyzed (checked in " + scanMillis + " ms" + scanCpu + ")" );
				dirs.forEach( service::removeMissing );
				return null;
			}
			ensureReady();
			ts.setIndeterminate( false );
			showProgress();
			lastSave = System.currentTimeMillis();
			for ( FolderWork w : work ) {
				for ( AlbumObject ao : w.images ) {
					checkpoint();
					processPriority();
					submit( ao );
					saveIfDue();
				}
				// Each finished folder is saved regardless of the interval, and the timed save
				// restarts from here.
				service.saveStores();
				lastSave = System.currentTimeMillis();
			}
			// Priority work may arrive while the first drain waits, so it is handled and drained a
			// second time.
			processPriority();
			drain();
			processPriority();
			drain();
			// Clean up stored data for files no longer present in the scanned directories.
			dirs.forEach( service::removeMissing );
			return null;
		}
		finally {
			// Workers are interrupted before the final save, so the stores are saved even after an
			// abort or failure.
			stopWorkers();
			service.saveStores();
			thread.setPriority( oldPriority );
			if ( timings != null && !timings.isEmpty() && debug() )
				System.out.println( timings.summary() );
		}
	}

	/** Shows an engine load phase in the given task status. */
	static void showLoadProgress( JProgressManager.TaskStatus status, FaceAnalyzer.LoadPhase phase, String detail, long done, long total ) {
		if ( phase == null )
			return;
		switch ( phase ) {
			case STARTING_ENGINE:
				status.setSubMessage( Msg.get( "ui.faceAnalysisStartingEngine" ) );
				status.setIndeterminate( true );
				status.setProgress( "" );
				break;
			case DOWNLOADING_ENGINE:
				status.setSubMessage( Msg.get( "ui.faceAnalysisDownloadingEngine" ) );
				if ( total > 0 ) {
					status.setIndeterminate( false );
					// Progress in thousandths: 30 MB of 120 MB gives 250 of 1000. The product is a
					// long, so it does not overflow before the division.
					status.setProgress( mb( done ) + " / " + mb( total ), (int) ( done * 1000 / total ), 1000 );
				}
				else {
					status.setIndeterminate( true );
					status.setProgress( mb( done ) );
				}
				break;
			case DOWNLOADING_MODEL:
				status.setSubMessage( Msg.get( "ui.faceAnalysisDownloadingModel", detail ) );
				if ( total > 0 ) {
					status.setIndeterminate( false );
					status.setProgress( mb( done ) + " / " + mb( total ), (int) ( done * 1000 / total ), 1000 );
				}
				else {
					status.setIndeterminate( true );
					status.setProgress( mb( done ) );
				}
				break;
			case LOADING_MODEL:
				status.setSubMessage( Msg.get( "ui.faceAnalysisLoadingModels" ) );
				status.setIndeterminate( true );
				status.setProgress( "" );
				break;
		}
	}

	private static String mb( long bytes ) {
		// Whole MiB, rounded down: 1.5 MiB shows "1 MB".
		return bytes / ( 1024 * 1024 ) + " MB";
	}

	/** The start folder first, then the rest of the tree. */
	private List<AlbumObject> folders() {
		List<AlbumObject> all = TreeCollection.of( root )
				.filter( ao -> !ao.isView() && !ao.isInternalLink() )
				.stream()
				.filter( AlbumObject::isFolder )
				.collect( Collectors.toCollection( ArrayList::new ) );
		// The tree holds what is below the root, so the root's own images are added.
		all.add( 0, root );
		// The start folder moves to the front only if the scan found it. Otherwise it is ignored.
		if ( startFolder != null && all.remove( startFolder ) )
			all.add( 0, startFolder );
		return all;
	}

	/** Waits for the analyzer and starts the workers the first time there is something to analyze. */
	private void ensureReady() throws Exception {
		if ( workers == null ) {
			// Blocks until the engine and models are loaded. This happens once, because workers
			// stays non-null afterwards.
			service.awaitAnalyzer( loadMonitor, this::checkpoint );
			ts.setIndeterminate( false );
			checkpoint();
			startWorkers();
		}
	}

	/** Whether a download has started but not yet finished. */
	static boolean isTransferring( FaceAnalyzer.LoadPhase phase, long done, long total ) {
		switch ( phase ) {
			case DOWNLOADING_ENGINE:
			case DOWNLOADING_MODEL:
				// With an unknown total (0 or less), any received bytes count as an ongoing
				// transfer.
				return done > 0 && ( total <= 0 || done < total );
			default:
				return false;
		}
	}

	/** Whether the "Faces:" and timing lines are printed. */
	private static boolean debug() {
		return MileNix.logger.isLoggable( Level.FINER );
	}

	/** The current thread's CPU time in nanoseconds, or -1 if unsupported. */
	private static long cpuNanos() {
		ThreadMXBean mx = ManagementFactory.getThreadMXBean();
		return mx.isCurrentThreadCpuTimeSupported() ? mx.getCurrentThreadCpuTime() : -1;
	}

	/** Handles the service's priority images and box jobs before regular work. */
	private void processPriority() throws Exception {
		AlbumObject ao;
		while ( ( ao = service.pollPriority() ) != null ) {
			checkpoint();
			ensureReady();
			// Priority images are added to the total so the progress bar includes them.
			total++;
			submit( ao );
		}
		FaceService.BoxJob job;
		while ( ( job = service.pollBoxJob() ) != null ) {
			// If preparation aborts or fails, the waiter must learn of it rather than wait forever.
			try {
				checkpoint();
				ensureReady();
			}
			catch ( Exception | Error ex ) {
				job.result.completeExceptionally( ex );
				throw ex;
			}
			ts.setSubMessage( job.ao.getName() );
			service.runBoxJob( job );
		}
		saveIfDue();
	}

	private void startWorkers() {
		AtomicInteger count = new AtomicInteger();
		// Daemon threads do not keep the JVM running. They get minimum priority like the scanning
		// thread.
		workers = Executors.newFixedThreadPool( FaceService.WORKERS, r -> {
			Thread t = new Thread( r, "Face analysis worker " + count.incrementAndGet() );
			t.setDaemon( true );
			t.setPriority( Thread.MIN_PRIORITY );
			return t;
		} );
		completion = new ExecutorCompletionService<>( workers );
	}

	/** Interrupts the worker threads and waits briefly for them to end. */
	private void stopWorkers() {
		if ( workers != null ) {
			workers.shutdownNow();
			try {
				// Waits at most 10 s. A worker that ignores interruption may still be running
				// afterwards.
				workers.awaitTermination( 10, TimeUnit.SECONDS );
			}
			catch ( InterruptedException ex ) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Hands an image to the pool, first waiting for a free analysis slot. */
	private void submit( AlbumObject ao ) {
		// At most WORKERS images are submitted at a time, so submitting blocks here and an abort
		// is noticed between images.
		while ( inFlight >= FaceService.WORKERS )
			awaitOne();
		ts.setSubMessage( ao.getName() );
		completion.submit( () -> {
			analyze( ao );
			return null;
		} );
		inFlight++;
	}

	/** Waits for one result, checking for an abort while waiting. */
	private void awaitOne() {
		try {
			Future<Void> f;
			// Polls every 250 ms so an abort is seen while a long analysis runs.
			while ( ( f = completion.poll( 250, TimeUnit.MILLISECONDS ) ) == null )
				checkpoint();
		}
		catch ( InterruptedException ex ) {
			// Restores the interrupt flag. If checkpoint does not throw, the wait still ends as an
			// abort.
			Thread.currentThread().interrupt();
			checkpoint();
			throw new OperationAbortedException();
		}
		// These counters are touched only on the task thread, never by workers.
		inFlight--;
		done++;
		showProgress();
	}

	private void drain() {
		while ( inFlight > 0 )
			awaitOne();
	}

	private void showProgress() {
		if ( total > 0 )
			ts.setProgress( done + " / " + total, done, total );
	}

	/** One folder's images needing analysis. */
	private static final class FolderWork {
		final List<AlbumObject> images = new ArrayList<>();
	}

	/** One worker thread's analysis of a single image. */
	private void analyze( AlbumObject ao ) {
		try {
			service.analyze( ao );
		}
		catch ( Exception ex ) {
			// Failures during an abort or interruption are not recorded as failed analyses.
			if ( ts.isAborted() || Thread.currentThread().isInterrupted() )
				return;
			// I/O failures (broken files) are expected; other failures are reported.
			if ( !( ex instanceof IOException ) )
				System.err.println( "Face analysis failed for " + ao.getFile() + ": " + ex );
			service.analysisFailed( ao );
		}
	}

	private void saveIfDue() {
		long now = System.currentTimeMillis();
		// Strictly more than 30 s since the last save.
		if ( now - lastSave > SAVE_INTERVAL_MS ) {
			service.saveStores();
			lastSave = now;
		}
	}

}
