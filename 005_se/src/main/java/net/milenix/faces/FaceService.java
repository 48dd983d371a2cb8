package net.milenix.faces;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.milenix.filterManager.FilterGeometry;
import net.milenix.filterManager.FilterList;
import net.milenix.tags.TagProviders;
import net.milenix.tasks.TaskManager;

import se.dradedex.component.WordList;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.LinkAlbumObject;
import se.dradedex.milenix.MiniConfig;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.TreeCollection;

/**
 * Finds faces in the images of the album, asynchronously, reusing the
 * face data of files known from before when the files have not changed.
 *
 * The face data of a folder is kept in {@code .milenix/faces.bin} in that folder.
 */
public final class FaceService {

    /** Name of the data file in the {@code .milenix} folders. */
    public static final String FACES_FILE = "faces.bin";

    /** Name of the data file of the people in the mileNix configuration folder. */
    public static final String PEOPLE_FILE = "people.bin";

    /** File in the mileNix configuration folder, listing the folders with face data. */
    private static final String FOLDER_REGISTRY_FILE = "face-folders.txt";

    /** Name of the folder for the data in a photo folder. */
    private static final String MILENIX_FOLDER = ".milenix";

    /**
     * How alike two faces have to be to count as the same person,
     * by the matching level of the project.
     */
    private static final float[] MATCH_THRESHOLDS = { 0.4f, 0.5f, 0.6f, 0.7f };

    /** Share of a face that another face has to cover to count as overlapping it. */
    private static final float BRIDGE_OVERLAP = 0.2f;

    /** The share of the area of the unwanted face that the others have to cover. */
    private static final float BRIDGE_COVERED = 0.5f;

    /** The share of the area of the small face that a bigger face has to cover. */
    private static final float NESTED_COVERED = 0.7f;

    public static float matchThreshold() {
        return matchThreshold(instance.root);
    }

    public static float matchThreshold(AlbumObject projectRoot) {
        int level = FaceSettings.getMatchLevel(projectRoot);
        // The level is clamped to the table: -1 gives 0.4 and 9 gives 0.7.
        return MATCH_THRESHOLDS[Math.max(0, Math.min(MATCH_THRESHOLDS.length - 1, level))];
    }

    public static float minFaceSize() {
        return minFaceSize(instance.root);
    }

    /** The smallest faces shown, as a share of the image. */
    public static float minFaceSize(AlbumObject projectRoot) {
        // The setting is in percent: 5 gives 0.05 of the image.
        return FaceSettings.getMinSize(projectRoot) / 100f;
    }

    /** The faces to show: without the too small ones and bridges, keeping those with user data. */
    static ImageFaces visible(ImageFaces faces) {
        return visible(faces, instance.root);
    }

    /** The faces to show: without the too small ones and bridges, keeping those with user data. */
    static ImageFaces visible(ImageFaces faces, AlbumObject projectRoot) {
        if (faces == null) {
            return null;
        }
        float min = minFaceSize(projectRoot);
        List<Face> keep = new ArrayList<>(faces.faces().size());
        for (Face f : faces.faces()) {
            // A minimum of 0 or less keeps all sizes. The larger side decides: with a minimum of
            // 0.05, a face of 0.04 by 0.06 is kept.
            if ((min <= 0 || f.hasUserData() || Math.max(f.w(), f.h()) >= min)) {
                keep.add(f);
            }
        }
        // drop the least certain detections first
        List<Face> byScore = new ArrayList<>(keep);
        // Ascending score: the least certain faces are tested and dropped first, and every drop
        // changes the set that the later faces are tested against.
        byScore.sort((a, b) -> Float.compare(a.score(), b.score()));
        for (Face f : byScore) {
            // Faces with user data are never dropped, though they still count as overlapping
            // others.
            if (!f.hasUserData() && isBridge(f, keep)) {
                keep.remove(f);
            }
        }
        // The same instance is returned when nothing was dropped, so callers can compare by
        // identity.
        return keep.size() == faces.faces().size() ? faces : faces.withFaces(keep);
    }

    /** If a detection lies inside a bigger face, or spans several other faces. */
    static boolean isBridge(Face f, List<Face> faces) {
        float area = f.w() * f.h();
        // A face with no area is never a bridge, and this check keeps the division below from
        // being by zero.
        if (area <= 0) {
            return false;
        }
        int overlapping = 0;
        float covered = 0;
        for (Face o : faces) {
            // Non-face regions never make a detection a bridge.
            if (o == f || !o.isFace()) {
                continue;
            }
            float iw = Math.min(f.x() + f.w(), o.x() + o.w()) - Math.max(f.x(), o.x());
            float ih = Math.min(f.y() + f.h(), o.y() + o.h()) - Math.max(f.y(), o.y());
            if (iw <= 0 || ih <= 0) {
                continue;
            }
            // Share of this face covered by the other. Example: a 0.1 by 0.1 face (area 0.01)
            // overlapped 0.003 by one face and 0.0025 by another has shares 0.3 and 0.25. That is
            // two overlaps of at least 0.2 with 0.55 covered, so it is a bridge.
            float share = iw * ih / area;
            // Nested: for example, 75% of this face lies inside another face whose area is larger.
            // The larger face wins.
            if (share >= NESTED_COVERED && o.w() * o.h() > area) {
                return true;
            }
            if (share >= BRIDGE_OVERLAP) {
                overlapping++;
            }
            covered += share;
        }
        return overlapping >= 2 && covered >= BRIDGE_COVERED;
    }
    /** Face finding works on 768 px thumbnails, not the full size photos. */
    private static final Dimension LOAD_SIZE = new Dimension(768, 768);

    /** Most face stores kept in memory at the same time. */
    private static final int MAX_CACHED_STORES = 64;

    /** How many photos are analyzed at the same time. */
    static final int WORKERS = workers();
    private static int workers() {
        int cores = Runtime.getRuntime().availableProcessors();
        // The default is a third of the cores, from 1 to 2: 4 cores give 1, 8 cores give 2, 16
        // cores still give 2.
        int defaultWorkers = Math.max(1, Math.min(2, cores / 3));
        // The faceWorkers system property overrides the default, but it is kept between 1 and the
        // number of cores.
        return Math.max(1, Math.min(cores, Integer.getInteger("faceWorkers", defaultWorkers)));
    }

    /** The instance used by all the albums. */
    private static final FaceService instance = new FaceService();

    public static FaceService getInstance() {
        return instance;
    }

    //====================================================================
    //   The work
    //====================================================================

    /** Runs the analysis tasks. */
    private final TaskManager<FaceSpiderTask> taskManager = new TaskManager<>("Face analysis");

    /** The face data of the albums, by the folder it is in. */
    private final Map<File, FaceStore> stores = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<File, FaceStore> eldest) {
            // The map is in access order, so the eldest entry is the folder used least recently.
            // It is written out before being dropped so that its unsaved changes are not lost.
            // This runs inside put, under the lock of the map.
            if (size() > MAX_CACHED_STORES) {
                save(eldest.getKey(), eldest.getValue());
                return true;
            }
            return false;
        }
    };

    /** The folders that are not writable and will not be analyzed. */
    private final Set<File> unwritableDirs = ConcurrentHashMap.newKeySet();

    /** The images that failed to be analyzed, will not be tried again. */
    private final Set<File> failedFiles = ConcurrentHashMap.newKeySet();

    /** The images being analyzed. */
    private final Set<File> analyzing = ConcurrentHashMap.newKeySet();

    /** The images having someone waiting for the faces. */
    private final LinkedHashSet<AlbumObject> priority = new LinkedHashSet<>();

    /** The threads waiting for the faces of an image. */
    private final Map<File, List<CompletableFuture<ImageFaces>>> waiting = new HashMap<>();

    /** Notified when the faces of an image change. */
    private final List<FaceListener> listeners = new CopyOnWriteArrayList<>();

    private final Object analyzerLock = new Object();
    private FaceAnalyzer analyzer;
    private Throwable analyzerFailure;
    private CompletableFuture<FaceAnalyzer> loading;
    private final LoadRelay loadRelay = new LoadRelay();

    /** The time of each step of the current analysis, finding the slow steps. */
    private volatile FaceTimings timings;

    private final Object registryLock = new Object();
    private Set<String> folderRegistry;

    /** The people of all the projects, keeping the same names for the same people. */
    private PeopleStore people;

    /** The running analysis, if any. */
    private FaceSpiderTask task;

    private AlbumProject project;

    /** The root of the open project. */
    private volatile AlbumObject root;

    private final List<Runnable> stateListeners = new CopyOnWriteArrayList<>();
    private MileNixFrame frame;
    /** The analysis was paused by the user. */
    private volatile boolean pausedByUser;

    /** Delays of the tag updates, in milliseconds. */
    private static final int TAGS_DELAY_ANALYSIS = 10000;
    private static final int TAGS_DELAY_EDIT = 300;
    private Timer tagsTimer;
    private long tagsDue;

    private FaceService() {
        // Lets the XMP code ask for the detected faces of an image.
        XmpFaceRegions.detectedFaces = this::detectedFaces;
    }

    public void install(MileNixFrame frame) {
        // Only the first frame is installed. A second call is ignored, so the listeners and the
        // shutdown hook are not added twice.
        if (this.frame != null) {
            return;
        }
        this.frame = frame;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The XMP is written before the stores are saved, because writing XMP stores new
            // stamps that the save then writes out.
            flushAllXmp();
            saveStores();
        }, "Save face data"));
        frame.addPropertyChangeListener("rootFolder", pce -> projectOpened());
        Config.getConfig().addPropertyChangeListener("faceAnalysis", pce -> settingsChanged());
        FaceSettings.addChangeListener(this::settingsChanged);
        if (frame.getRoot() != null) {
            projectOpened();
        }
    }

    /**
     * Starts or stops the analysis in response to the setting,
     * and always updates the search results.
     */
    private void settingsChanged() {
        onEDT(() -> {
            if (isEnabled()) {
                // A running or paused-by-user analysis is left alone. The pause and failure are
                // cleared only when a new task is started.
                if (task == null && root != null) {
                    pausedByUser = false;
                    clearAnalyzerFailure();
                    startTask(frame.albumExplorer.getCurrentFolder());
                }
            } else {
                stop();
            }
            tagsChanged(TAGS_DELAY_EDIT);
            fireStateChanged();
        });
    }

    public boolean isEnabled() {
        return FaceSettings.isEnabled(root);
    }

    public boolean isEnabled(AlbumObject ao) {
        return FaceSettings.isEnabled(projectRoot(ao));
    }

    private AlbumObject projectRoot(AlbumObject ao) {
        AlbumObject r = ao == null ? null : ao.getRoot();
        return r != null ? r : root;
    }

    /** The root of the open project, or {@code null} when none has been opened. */
    public AlbumObject getProjectRoot() {
        return root;
    }

    public boolean isAnalyzing() {
        FaceSpiderTask t = task;
        return t != null && !t.getResult().isDone();
    }

    public Throwable getFailure() {
        synchronized (analyzerLock) {
            return analyzerFailure;
        }
    }

    /** Called when the analysis starts, stops or finishes. */
    public void addStateListener(Runnable l) {
        stateListeners.add(l);
    }

    public void removeStateListener(Runnable l) {
        stateListeners.remove(l);
    }

    private void fireStateChanged() {
        onEDT(() -> stateListeners.forEach(Runnable::run));
    }

    private void projectOpened() {
        // Always run later, also on the Swing thread.
        SwingUtilities.invokeLater(() -> {
            AlbumObject newRoot = frame.getRoot();
            AlbumProject newProject = frame.getCurrentProject();
            if (newRoot == null || newProject == null) {
                return;
            }
            // The analysis stops only when a different project root opens.
            if (newRoot != root) {
                stop();
            }
            root = newRoot;
            project = newProject;
            pausedByUser = false;
            clearAnalyzerFailure();
            unwritableDirs.clear();
            startTask(frame.albumExplorer.getCurrentFolder());
            tagsChanged(TAGS_DELAY_EDIT);
            fireStateChanged();
        });
    }

    /**
     * Starts the analysis of the open project, unless already started,
     * and completes when it is finished. Completes immediately when
     * the analysis can't be started.
     */
    public CompletableFuture<Object> ensureAnalyzed() {
        CompletableFuture<Object> result = new CompletableFuture<>();
        onEDT(() -> {
            pausedByUser = false;
            clearAnalyzerFailure();
            FaceSpiderTask t = startTask(null);
            if (t == null) {
                // Completes with null when no analysis could be started.
                result.complete(null);
            } else {
                t.getResult().whenComplete((r, ex) -> {
                    if (ex != null) {
                        result.completeExceptionally(ex);
                    } else {
                        result.complete(r);
                    }
                });
            }
        });
        return result;
    }

    private FaceSpiderTask startTask(AlbumObject startFolder) {
        // No task starts after the analyzer failed to load, until the failure is cleared.
        if (!isEnabled() || root == null || project == null || frame == null || isAnalyzerUnavailable()) {
            return null;
        }
        FaceSpiderTask t = task;
        // A running task is returned as it is. Only one analysis runs at a time.
        if (t != null && !t.getResult().isDone()) {
            return t;
        }
        FaceSpiderTask newTask = new FaceSpiderTask(project, root, startFolder, this);
        task = newTask;
        // The completion is handled on the Swing thread, where task is read and written.
        taskManager.submit(newTask).whenCompleteAsync((r, ex) -> taskDone(newTask, ex), FaceSpiderTask.EDT);
        fireStateChanged();
        return newTask;
    }

    private void taskDone(FaceSpiderTask t, Throwable ex) {
        // A completion from a task that was stopped and already replaced must not clear the newer
        // task.
        if (task != null && task != t) {
            return; // stopped and another one already started
        }
        task = null;
        tagsChanged(TAGS_DELAY_EDIT);
        // A task stopped by the user keeps the analysis paused, so requests for faces do not start
        // it again by themselves.
        if (t.isUserAborted()) {
            pausedByUser = true;
        }
        if (ex != null) {
            synchronized (priority) {
                priority.clear();
            }
            // Everyone waiting is failed, so no caller waits on an analysis that has ended.
            failWaiting(ex instanceof CancellationException ? ex : new CancellationException("Face analysis stopped"));
            failBoxJobs(new CancellationException("Face analysis stopped"));
        } else if (hasPriorityWork() && !pausedByUser) {
            // Work queued while the task was finishing gets a new task.
            startTask(null);
        }
        fireStateChanged();
    }

    private void stop() {
        FaceSpiderTask t = task;
        if (t != null) {
            task = null;
            t.stop();
            fireStateChanged();
        }
    }

    private static void onEDT(Runnable r) {
        if (EventQueue.isDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Called when the face data, and the searches using it, have changed.
     * The tag providers get notified with a delay, and notifications too
     * close to each other get merged to one.
     */
    private void tagsChanged(int delay) {
        onEDT(() -> {
            long due = System.currentTimeMillis() + delay;
            if (tagsTimer == null) {
                // A single non-repeating timer merges bursts of changes into one notification of
                // the tag providers.
                tagsTimer = new Timer(delay, e -> TagProviders.fireChanged());
                tagsTimer.setRepeats(false);
            }
            // An earlier due time wins. If an analysis has set the due time 10 s ahead, an edit
            // moves it to 300 ms. If an edit is pending, a later request from the analysis leaves
            // the timer alone.
            if (tagsTimer.isRunning() && tagsDue <= due) {
                return;
            }
            tagsDue = due;
            tagsTimer.setInitialDelay(delay);
            tagsTimer.restart();
        });
    }

    @FunctionalInterface
    public interface FaceListener {
        void facesUpdated(AlbumObject ao, ImageFaces faces);
    }

    //====================================================================
    //   Regions edited by the user
    //====================================================================

    /**
     * A request to compute the embeddings of the faces of an image that
     * lack them, completing with the faces of the image.
     */
    static final class BoxJob {
        final AlbumObject ao;
        final CompletableFuture<ImageFaces> result = new CompletableFuture<>();

        BoxJob(AlbumObject ao) {
            this.ao = ao;
        }
    }

    private final java.util.Queue<BoxJob> boxJobs = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** Images with face changes not yet written to their {@code XMP}. */
    private final Map<File, AlbumObject> xmpDirty = new ConcurrentHashMap<>();

    /**
     * Adds a region of the given type, with its box clamped to the image.
     * Does not need the analyzer model to be available.
     * @return the new region, or {@code null} when the faces can't be stored
     */
    public Face addRegion(AlbumObject ao, float x, float y, float w, float h, String type) {
        File file = regionFile(ao);
        FaceStore store = file == null ? null : getStore(file.getParentFile());
        if (store == null) {
            return null;
        }
        // Boxes are clamped into the image: x = 0.9 with w = 0.3 gives w = 0.1. A negative x
        // becomes 0.
        float cx = Math.max(0, Math.min(1, x));
        float cy = Math.max(0, Math.min(1, y));
        Face region = Face.region(cx, cy, Math.max(0, Math.min(1 - cx, w)), Math.max(0, Math.min(1 - cy, h)), type, null);
        synchronized (store) {
            ImageFaces img = store.get(file.getName());
            if (img == null) {
                // An image with no stored data gets an entry marked not analyzed, so the analysis
                // still runs for it later.
                img = notAnalyzed(imageFile(ao));
                if (img == null) {
                    return null;
                }
            }
            List<Face> faces = new ArrayList<>(img.faces());
            faces.add(region);
            store.put(file.getName(), img.withFaces(faces));
        }
        edited(ao, file, store);
        requestPrints(ao, region);
        return region;
    }

    /**
     * Moves a region to a new box, clamped to the image.
     * Does not need the analyzer model to be available.
     * @return the moved region, or {@code null} when it is not found
     */
    public Face setRegionBox(AlbumObject ao, Face region, float x, float y, float w, float h) {
        File file = regionFile(ao);
        if (file == null) {
            return null;
        }
        float cx = Math.max(0, Math.min(1, x));
        float cy = Math.max(0, Math.min(1, y));
        float cw = Math.max(0, Math.min(1 - cx, w));
        float ch = Math.max(0, Math.min(1 - cy, h));
        Face updated;
        synchronized (this) {
            Face old = storedFace(file, region);
            updated = updateFace(file, old, f -> f.withBox(cx, cy, cw, ch, null));
            if (updated == null) {
                return null;
            }
            // The people forget the face as it was, since its box and embedding change. The new
            // embedding is taught once requestPrints computes it.
            forgetPrint(file, old);
        }
        edited(ao, file, getStore(file.getParentFile()));
        requestPrints(ao, updated);
        return updated;
    }

    /** Gives a region the type that it has when shown and written to XMP. */
    public Face setRegionType(AlbumObject ao, Face region, String type) {
        File file = regionFile(ao);
        if (file == null) {
            return null;
        }
        Face updated;
        synchronized (this) {
            Face old = storedFace(file, region);
            // Normalized first, so a type given in another form is not taken as a change.
            if (old.type().equals(Face.normalizeType(type))) {
                return old;
            }
            updated = updateFace(file, old, f -> f.withType(type));
            if (updated == null) {
                return null;
            }
            forgetPrint(file, old);
        }
        edited(ao, file, getStore(file.getParentFile()));
        requestPrints(ao, updated);
        return updated;
    }

    /** Writes the description of a region, {@code null} removes it. */
    public Face setRegionDescription(AlbumObject ao, Face region, String description) {
        File file = regionFile(ao);
        if (file == null) {
            return null;
        }
        Face updated;
        synchronized (this) {
            Face old = storedFace(file, region);
            // Blank descriptions count as none and are compared trimmed, so setting the same text
            // again changes nothing.
            if (Objects.equals(old.description(), description == null || description.trim().isEmpty() ? null : description.trim())) {
                return old;
            }
            updated = updateFace(file, old, f -> f.withDescription(description));
        }
        if (updated != null) {
            edited(ao, file, getStore(file.getParentFile()));
        }
        return updated;
    }

    /**
     * Adds a face drawn by the user.
     * @return the new face, once its embedding has been computed when possible
     */
    public CompletableFuture<Face> addFace(AlbumObject ao, float x, float y, float w, float h) {
        return withPrint(ao, addRegion(ao, x, y, w, h, Face.FACE));
    }

    /**
     * Moves a face to a new box.
     * @return the moved face, once its embedding has been computed when possible
     */
    public CompletableFuture<Face> setFaceBox(AlbumObject ao, Face face, float x, float y, float w, float h) {
        return withPrint(ao, setRegionBox(ao, face, x, y, w, h));
    }

    private CompletableFuture<Face> withPrint(AlbumObject ao, Face region) {
        if (region == null) {
            CompletableFuture<Face> cf = new CompletableFuture<>();
            cf.completeExceptionally(new IOException("Faces can't be stored for "
                    + (ao == null ? null : ao.getName())));
            return cf;
        }
        File file = regionFile(ao);
        BoxJob job = requestPrints(ao, region);
        if (job == null) {
            return CompletableFuture.completedFuture(region);
        }
        // The future completes with the face as stored after the embedding was computed. It falls
        // back to the given region when that face is gone.
        return job.result.thenApply(img -> storedFace(file, region));
    }

    /** The file under which the faces of an image are stored, {@code null} for other objects. */
    private static File regionFile(AlbumObject ao) {
        return ao != null && ao.getCategory() == Category.image ? entryFile(ao) : null;
    }

    /** The data of a photo that has not been analyzed. */
    private static ImageFaces notAnalyzed(File file) {
        try {
            Path path = file.toPath();
            // Not analyzed, with no faces and no side car stamp. null when the file can't be read.
            return new ImageFaces(Files.size(path), Files.getLastModifiedTime(path).toMillis(), Collections.emptyList(), false, 0);
        } catch (IOException ex) {
            return null;
        }
    }

    /** The data has changed. */
    private void edited(AlbumObject ao, File file, FaceStore store) {
        scheduleSave();
        xmpDirty.put(file, ao);
        if (store != null) {
            facesChanged(ao, file, store);
        }
    }

    private BoxJob requestPrints(AlbumObject ao, Face region) {
        // No job is made for non-face regions, faces that already have an embedding, or when the
        // analysis is off or its model failed to load.
        if (region == null || !region.isFace() || region.hasEmbedding() || !isEnabled(ao) || isAnalyzerUnavailable()) {
            return null;
        }
        BoxJob job = new BoxJob(ao);
        boolean loaded;
        synchronized (analyzerLock) {
            loaded = analyzer != null;
        }
        // With the model loaded, the job runs at once on the box worker. Otherwise it waits in the
        // queue for the analysis task, which loads the model. requestWork fails the queue when no
        // task can start.
        if (loaded) {
            boxWorker.execute(() -> runBoxJob(job));
        } else {
            boxJobs.add(job);
            requestWork();
        }
        return job;
    }

    /** Computes the embeddings of edited faces once the model is loaded. */
    private final ExecutorService boxWorker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Face box worker");
        t.setDaemon(true);
        return t;
    });

    /** How much two boxes have to overlap to be the same face. */
    private static final float SAME_FACE_IOU = 0.5f;

    private void requestWork() {
        pausedByUser = false;
        onEDT(() -> {
            if (startTask(null) == null) {
                // Queued jobs would otherwise wait forever, because no task would take them.
                failBoxJobs(new IOException("Face analysis is unavailable"));
            }
        });
    }

    BoxJob pollBoxJob() {
        return boxJobs.poll();
    }

    private void failBoxJobs(Throwable ex) {
        BoxJob job;
        while ((job = boxJobs.poll()) != null) {
            job.result.completeExceptionally(ex);
        }
    }

    /** Computes the embeddings of the faces of an image that lack them, and teaches the people. */
    void runBoxJob(BoxJob job) {
        try {
            File file = entryFile(job.ao);
            FaceStore store = file == null ? null : getStore(file.getParentFile());
            if (store == null) {
                throw new IOException("Faces can't be stored for " + job.ao.getName());
            }
            // analyze returns null when another thread is analyzing the image. The loop below then
            // waits up to 30 s for that analysis to store its result.
            if (needsAnalysis(job.ao)) {
                analyze(job.ao);
                // wait up to 30 seconds for an analysis running elsewhere
                for (int i = 0; i < 300 && needsAnalysis(job.ao); i++) {
                    Thread.sleep(100);
                }
            }
            List<Face> missing = new ArrayList<>();
            synchronized (store) {
                ImageFaces img = store.get(file.getName());
                if (img != null) {
                    for (Face f : img.faces()) {
                        if (f.isFace() && !f.hasEmbedding()) {
                            missing.add(f);
                        }
                    }
                }
            }
            if (!missing.isEmpty()) {
                BufferedImage image = loadUpright(job.ao);
                if (image == null) {
                    throw new IOException("Can't load " + job.ao.getName());
                }
                FaceAnalyzer a = analyzer();
                for (Face f : missing) {
                    float[] embedding = a.embed(image, f.x(), f.y(), f.w(), f.h());
                    synchronized (this) {
                        // indexOf may return an overlapping face instead of this one, so the
                        // embedding is set only on a face with exactly the same box that still
                        // lacks one.
                        Face updated = updateFace(file, f, g ->
                                sameBox(g, f) && g.isFace() && !g.hasEmbedding() ? g.withEmbedding(embedding) : g);
                        if (updated != null && updated.hasEmbedding()) {
                            learnAssignments(file, updated);
                        }
                    }
                }
                // Listeners hear of the change once, after all the faces of the image have their
                // embeddings.
                facesChanged(job.ao, file, store);
            }
            ImageFaces result;
            synchronized (store) {
                result = store.get(file.getName());
            }
            job.result.complete(result);
        } catch (Exception ex) {
            job.result.completeExceptionally(ex);
        }
    }

    private static boolean sameBox(Face a, Face b) {
        return a.x() == b.x() && a.y() == b.y() && a.w() == b.w() && a.h() == b.h();
    }

    /**
     * Teaches the people the name and the rejections given to a face,
     * replacing what they learned from the same face before.
     */
    private void learnAssignments(File file, Face face) throws IOException {
        if (!face.hasEmbedding() || face.personId() == null && face.rejected().isEmpty()) {
            return;
        }
        PeopleStore ps = getPeople();
        // What was learned from this face before is forgotten first, so a changed name or
        // rejection replaces the old lesson instead of adding to it.
        ps.forget(Exemplar.of(face, file));
        Person p = face.personId() == null ? null : ps.get(face.personId());
        if (p != null) {
            ps.learn(p, Exemplar.of(face, file));
        }
        for (String id : face.rejected()) {
            Person r = ps.get(id);
            if (r != null) {
                ps.learnNot(r, Exemplar.of(face, file));
            }
        }
        writeUninterrupted(ps::saveIfChanged);
    }

    /** The people forget what they learned from a face. */
    private void forgetPrint(File file, Face old) {
        if (!old.hasEmbedding() || old.personId() == null && old.rejected().isEmpty()) {
            return;
        }
        try {
            PeopleStore ps = getPeople();
            ps.forget(Exemplar.of(old, file));
            writeUninterrupted(ps::saveIfChanged);
        } catch (IOException ex) {
            System.err.println("Could not update the people database: " + ex);
        }
    }

    /** Removes a face from the photo. */
    public boolean removeFace(AlbumObject ao, Face face) throws IOException {
        File file = ao == null ? null : entryFile(ao);
        FaceStore store = file == null ? null : getStore(file.getParentFile());
        if (store == null) {
            return false;
        }
        // The lock of this service is taken before that of the store, the order used elsewhere in
        // this class, so two threads do not lock each other out.
        synchronized (this) {
            Face removed;
            synchronized (store) {
                ImageFaces img = store.get(file.getName());
                int i = img == null ? -1 : indexOf(img.faces(), face);
                if (i < 0) {
                    return false;
                }
                List<Face> faces = new ArrayList<>(img.faces());
                removed = faces.remove(i);
                store.put(file.getName(), img.withFaces(faces));
            }
            forgetPrint(file, removed);
        }
        edited(ao, file, store);
        return true;
    }

    private void facesChanged(AlbumObject ao, File file, FaceStore store) {
        tagsChanged(TAGS_DELAY_EDIT);
        if (listeners.isEmpty()) {
            return;
        }
        ImageFaces shown = peekFaces(ao);
        if (shown != null) {
            SwingUtilities.invokeLater(() -> listeners.forEach(l -> l.facesUpdated(ao, shown)));
        }
    }

    //====================================================================
    //   Analysis
    //====================================================================

    /**
     * Carries the data the user has given to the previous faces of an image
     * over to the newly detected ones.
     */
    private static List<Face> carryOver(ImageFaces previous, List<Face> detected, BufferedImage image, FaceAnalyzer a) throws Exception {
        if (previous == null) {
            return detected;
        }
        List<Face> result = new ArrayList<>(detected);
        for (Face p : previous.faces()) {
            if (!p.hasUserData()) {
                continue;
            }
            if (!p.isFace()) {
                result.add(p);
                continue;
            }
            int d = -1;
            // Only a detection overlapping by at least SAME_FACE_IOU counts as the same face, and
            // the best overlap wins.
            float best = SAME_FACE_IOU;
            for (int i = 0; i < detected.size(); i++) {
                Face n = detected.get(i);
                float overlap = Exemplar.iou(p.x(), p.y(), p.w(), p.h(), n.x(), n.y(), n.w(), n.h());
                // The result.get(i) == n test skips a detection already taken by an earlier face:
                // either replaced by the carried-over copy, or set to null for a manual face. So
                // one detection goes to at most one previous face.
                if (result.get(i) == n && overlap >= best) {
                    d = i;
                    best = overlap;
                }
            }
            // A detected face with user data takes its user data over to the new detection under
            // it. If there is no new detection under it, that data is dropped.
            if (!p.isManual()) {
                if (d >= 0) {
                    result.set(d, detected.get(d).withUserDataOf(p));
                }
                continue;
            }
            // a face drawn by the user replaces the detection under it
            if (d >= 0) {
                // The slot is set to null rather than removed, so the indexes into detected still
                // match those of result until the removeIf at the end.
                result.set(d, null);
            }
            // A manual face gets its embedding from the new image. Without an image it is kept as
            // it was.
            result.add(image == null ? p : p.withEmbedding(a.embed(image, p.x(), p.y(), p.w(), p.h())));
        }
        result.removeIf(Objects::isNull);
        return result;
    }

    /**
     * The shown faces of an image when it has been analyzed and is up to date,
     * otherwise {@code null}, queuing the image for analysis.
     */
    public ImageFaces getCachedFaces(AlbumObject ao) {
        ImageFaces cached = peekFaces(ao);
        if (cached != null || ao == null || !isEnabled(ao) || ao.getCategory() != Category.image) {
            return cached;
        }
        File file = entryFile(ao);
        if (file != null && !failedFiles.contains(file) && !isAnalyzerUnavailable() && getStore(file.getParentFile()) != null) {
            requestAnalysis(ao, false);
        }
        // Queued without resuming a paused analysis, so callers get null until the analysis has
        // run.
        return null;
    }

    /** The faces kept in the data file, without any analysis being started. */
    ImageFaces peekFaces(AlbumObject ao) {
        File file = regionFile(ao);
        if (file == null) {
            return null;
        }
        boolean enabled = isEnabled(ao);
        // When the analysis is off, a folder without data is not read.
        if (!enabled && !hasStore(file.getParentFile())) {
            return null; // no regions - no reason to read the files of the folder
        }
        FaceStore store = getStore(file.getParentFile());
        if (store == null) {
            return null;
        }
        ImageFaces cached;
        synchronized (store) {
            cached = store.get(file.getName());
        }
        if (cached == null) {
            return null;
        }
        if (!enabled) { // the regions of the user still show
            return userRegions(ao);
        }
        File image = imageFile(ao);
        // Faces of an image changed since its analysis are not shown. The caller gets null and can
        // queue a new analysis.
        return cached.isAnalyzed() && image != null && cached.isUpToDate(image.toPath())
                ? visible(cached, projectRoot(ao)) : null;
    }

    /** The faces the analyzer has found, without those drawn by the user. */
    private List<Face> detectedFaces(AlbumObject ao) {
        File file = regionFile(ao);
        FaceStore store = file == null || !hasStore(file.getParentFile()) ? null : getStore(file.getParentFile());
        if (store == null) {
            return Collections.emptyList();
        }
        ImageFaces img;
        synchronized (store) {
            img = store.get(file.getName());
        }
        List<Face> faces = new ArrayList<>();
        if (img != null) {
            for (Face f : img.faces()) {
                if (f.isFace() && !f.isManual()) {
                    faces.add(f);
                }
            }
        }
        return faces;
    }

    /** If the folder has face data, in memory or on disk. */
    private boolean hasStore(File dir) {
        synchronized (stores) {
            if (stores.containsKey(dir.getAbsoluteFile())) {
                return true;
            }
        }
        return facesFile(dir).exists();
    }

    /**
     * The people in the faces of a photo, without starting any analysis.
     *
     * @return the people in the faces, or {@code null} when there is no data
     */
    public List<FaceLabel> peekLabels(AlbumObject ao, boolean withSuggestions) {
        ImageFaces faces = peekFaces(ao);
        return faces == null ? null : labels(ao, faces, withSuggestions);
    }

    /** The people in the faces of a photo, {@code null} when the people can't be read. */
    List<FaceLabel> labels(AlbumObject ao, ImageFaces faces, boolean withSuggestions) {
        List<FaceLabel> labels = new ArrayList<>(faces.faces().size());
        synchronized (this) {
            PeopleStore ps;
            try {
                ps = getPeople();
            } catch (IOException ex) {
                return null;
            }
            AlbumObject projectRoot = projectRoot(ao);
            float threshold = matchThreshold(projectRoot);
            boolean suggest = withSuggestions && isEnabled(ao);
            labels.addAll(labels(ps, faces.faces(), suggest, threshold, projectRoot));
        }
        return labels;
    }

    /**
     * The regions of a photo, with their boxes mapped through the filters
     * applied to the photo, and named where known.
     *
     * @return the regions of the photo, never {@code null}; empty when there
     * are no regions, or the filters can't be applied
     */
    public List<FaceRegion> getFaceRegions(AlbumObject ao) {
        return faceRegions(ao, false);
    }

    /**
     * @param forNames also when the filters can't be applied, using the unfiltered boxes
     */
    List<FaceRegion> faceRegions(AlbumObject ao, boolean forNames) {
        if (ao == null || ao.getCategory() != Category.image) {
            return Collections.emptyList();
        }
        FilterGeometry geometry = geometry(ao);
        if (geometry == null) {
            if (!forNames) {
                return Collections.emptyList();
            }
            // For names, the unfiltered boxes are used when the filters fail.
            geometry = FilterGeometry.of(null, null);
        }
        ImageFaces img = regionImage(ao);
        List<Face> faces = img == null ? Collections.emptyList() : img.faces();
        List<FaceLabel> labels = faces.isEmpty() ? null : labels(ao, img, true);
        String[] xmpNames = new String[faces.size()]; // names from the side car for faces without a person
        String[] xmpDescriptions = new String[faces.size()];
        List<FaceRegion> added = new ArrayList<>(); // the regions of the side car that are not stored
        if (readsXmp(ao)) {
            List<XmpFaceRegions.Region> regions = XmpFaceRegions.read(ao);
            // A stamp equal to the stored one means the side car was already taken over into the
            // stored faces, so it is not merged again here.
            if (!regions.isEmpty() && (img == null || img.xmpStamp() != XmpFaceRegions.stamp(regions))) {
                List<XmpFaceRegions.Region> areas = new ArrayList<>();
                for (XmpFaceRegions.Region r : regions) {
                    if (r.shape() != XmpFaceRegions.Shape.POINT && r.hasArea()) {
                        areas.add(r);
                    }
                }
                int[] paired = XmpFaceRegions.pair(areas, faces);
                for (int i = 0; i < areas.size(); i++) {
                    XmpFaceRegions.Region r = areas.get(i);
                    if (paired[i] >= 0) {
                        Face f = faces.get(paired[i]);
                        // A side car name is shown only for a face with no person, and not when
                        // that name was rejected for the face or belongs to an excluded person.
                        if (r.name() != null && f.personId() == null
                                && !isRejected(ao, f, r.name()) && !isExcludedName(r.name())) {
                            xmpNames[paired[i]] = r.name();
                        }
                        xmpDescriptions[paired[i]] = r.description();
                    } else if (r.shape() == XmpFaceRegions.Shape.RECTANGLE) {
                        // a region known only to the side car
                        Face f = Face.region(r.x(), r.y(), r.w(), r.h(), r.isPerson() ? Face.FACE : r.type(), r.description());
                        Rectangle2D box = geometry.toOutput(f.x(), f.y(), f.w(), f.h());
                        if (box != null) {
                            String name = isExcludedName(r.name()) ? null : r.name();
                            added.add(new FaceRegion(f, box, name, f.description(),
                                    name != null, name != null, name != null ? 1 : 0));
                        }
                    }
                }
            }
        }
        List<FaceRegion> result = new ArrayList<>(faces.size() + added.size());
        for (int i = 0; i < faces.size(); i++) {
            Face f = faces.get(i);
            Rectangle2D box = geometry.toOutput(f.x(), f.y(), f.w(), f.h());
            if (box == null) {
                continue;
            }
            String description = f.description() != null ? f.description() : xmpDescriptions[i];
            // The labels are null when the people can't be read, and then every face shows as
            // unknown.
            FaceLabel l = labels == null ? UNKNOWN : labels.get(i);
            if (xmpNames[i] != null) {
                result.add(new FaceRegion(f, box, xmpNames[i], description, true, true, 1f));
            } else if (l.isUnknown()) {
                result.add(new FaceRegion(f, box, null, description, false, false, 0f));
            } else {
                result.add(new FaceRegion(f, box, l.person().name(), description,
                        l.isConfirmed(), l.isConfident(), l.score()));
            }
        }
        result.addAll(added);
        return Collections.unmodifiableList(result);
    }

    /** The shown faces of a photo, or only the regions of the user when it has not been analyzed. */
    private ImageFaces regionImage(AlbumObject ao) {
        ImageFaces img = peekFaces(ao);
        if (img == null && isEnabled(ao)) {
            img = userRegions(ao);
        }
        return img;
    }

    /**
     * The named people in the side car of a photo that have no region shown:
     * the ones without an area, and circles not paired with a face.
     */
    List<XmpFaceRegions.Region> xmpRegionsWithoutRegion(AlbumObject ao) {
        if (ao == null || ao.getCategory() != Category.image || !readsXmp(ao)) {
            return Collections.emptyList();
        }
        List<XmpFaceRegions.Region> regions = XmpFaceRegions.read(ao);
        if (regions.isEmpty()) {
            return Collections.emptyList();
        }
        ImageFaces img = regionImage(ao);
        List<Face> faces = img == null ? Collections.emptyList() : img.faces();
        List<XmpFaceRegions.Region> areas = new ArrayList<>();
        for (XmpFaceRegions.Region r : regions) {
            if (r.shape() != XmpFaceRegions.Shape.POINT && r.hasArea()) {
                areas.add(r);
            }
        }
        int[] paired = XmpFaceRegions.pair(areas, faces);
        List<XmpFaceRegions.Region> result = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (XmpFaceRegions.Region r : regions) {
            // Each name is listed once.
            if (r.name() == null || !r.isPerson() || names.contains(r.name()) || isExcludedName(r.name())) {
                continue;
            }
            // Regions left out of areas (points, and those without an area) give -1 here and are
            // always listed. Circles are listed only when they are not paired with a face.
            int i = areas.indexOf(r);
            if (i < 0 || r.shape() == XmpFaceRegions.Shape.CIRCLE && paired[i] < 0) {
                names.add(r.name());
                result.add(r);
            }
        }
        return result;
    }

    /**
     * The geometry of the filters applied to a photo, or of no filters when
     * none are applied; {@code null} when the filters can't be applied.
     */
    private static FilterGeometry geometry(AlbumObject ao) {
        Object tools = ao.getProperties().get("filterList");
        // Position 0 is treated as no filter applied. Filters that can't be mapped give null.
        if (tools instanceof FilterList && ((FilterList) tools).getPosition() != 0) {
            try {
                return FilterGeometry.of((FilterList) tools, ao.getSize());
            } catch (IOException ex) {
                return null;
            }
        }
        return FilterGeometry.of(null, null);
    }

    /**
     * The faces of a photo, running the analysis when it is not done yet.
     *
     * @return completes with {@code null} when the analysis is off, not
     * available, or the faces of the photo can't be stored
     */
    public CompletableFuture<ImageFaces> getFacesAsync(AlbumObject ao) {
        ImageFaces cached = getCachedFaces(ao);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }
        File file = ao == null ? null : entryFile(ao);
        if (file == null || !isEnabled(ao) || isAnalyzerUnavailable() || ao.getCategory() != Category.image
                || getStore(file.getParentFile()) == null) {
            // Completes with null when no analysis can be run for the image.
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<ImageFaces> cf = new CompletableFuture<>();
        synchronized (waiting) {
            // The future is registered before the analysis is requested, so a result that comes
            // quickly can't miss it.
            waiting.computeIfAbsent(file.getAbsoluteFile(), k -> new ArrayList<>()).add(cf);
        }
        requestAnalysis(ao, true);
        return cf;
    }

    /**
     * Starts the analysis when it is not paused, and puts an image
     * for which someone is waiting to the head of the line.
     */
    private void requestAnalysis(AlbumObject ao, boolean resume) {
        synchronized (priority) {
            // The set keeps the order of first request. Asking again for an image already queued
            // does not move it.
            priority.add(ao);
        }
        if (resume) {
            pausedByUser = false;
        }
        if (!pausedByUser) {
            onEDT(() -> {
                // Checked again on the Swing thread, since the user may have paused the analysis
                // before this ran.
                if (!pausedByUser) {
                    startTask(null);
                }
            });
        }
    }

    /** Takes out the next image having someone waiting for it, if any. */
    AlbumObject pollPriority() {
        synchronized (priority) {
            if (priority.isEmpty()) {
                return null;
            }
            // Takes the image asked for first.
            AlbumObject first = priority.iterator().next();
            priority.remove(first);
            return first;
        }
    }

    /** If any image or face is waiting to be analyzed. */
    boolean hasPriorityWork() {
        synchronized (priority) {
            return !priority.isEmpty() || !boxJobs.isEmpty();
        }
    }

    public void addFaceListener(FaceListener l) {
        listeners.add(l);
    }

    public void removeFaceListener(FaceListener l) {
        listeners.remove(l);
    }

    /**
     * Analyzes one image, unless it is being analyzed already.
     *
     * @return the faces of the image, or {@code null} when not analyzed
     */
    ImageFaces analyze(AlbumObject ao) throws Exception {
        File file = entryFile(ao);
        if (file == null || ao.getCategory() != Category.image) {
            return null;
        }
        // The set holds the file for one thread at a time. The finally below frees it again even
        // when the analysis throws, so later requests are not turned away forever.
        if (!analyzing.add(file)) {
            return null; // being analyzed - whoever got here first is giving the result
        }
        try {
            return doAnalyze(ao, file);
        } finally {
            analyzing.remove(file);
        }
    }

    private ImageFaces doAnalyze(AlbumObject ao, File file) throws Exception {
        File dir = file.getParentFile();
        FaceStore store = getStore(dir);
        if (store == null) {
            completeWaiting(file, null);
            return null;
        }
        File source = imageFile(ao);
        if (source == null) {
            completeWaiting(file, null);
            return null;
        }
        Path path = source.toPath();
        synchronized (store) {
            ImageFaces existing = store.get(file.getName());
            if (existing != null && existing.isAnalyzed() && existing.isUpToDate(path)) {
                completeWaiting(file, existing);
                return existing;
            }
        }
        long size;
        long lastModified;
        try {
            size = Files.size(path);
            lastModified = Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ex) {
            completeWaiting(file, null);
            return null;
        }
        long t0 = System.nanoTime();
        BufferedImage image;
        try {
            image = loadUpright(ao);
        } catch (IOException | RuntimeException ex) {
            image = null; // the file can't be decoded - count it without faces
        }
        long decode = System.nanoTime() - t0;
        FaceAnalyzer a = analyzer();
        // An image that can't be decoded is stored with no faces and counted as analyzed, so it is
        // not tried again until it changes.
        List<Face> faces = image == null ? Collections.emptyList() : a.analyze(image);
        if (timings != null && image != null && a instanceof DjlFaceAnalyzer) {
            DjlFaceAnalyzer d = (DjlFaceAnalyzer) a;
            timings.record(file.getName(), image.getWidth(), image.getHeight(),
                    decode, d.lastDetectNanos(), d.lastEmbedNanos(), faces.size());
        }
        // the edits of the user made meanwhile are carried over
        ImageFaces previous;
        synchronized (store) {
            previous = store.get(file.getName());
        }
        // The store is read again after the slow analysis, so edits the user made meanwhile are
        // merged rather than overwritten.
        faces = carryOver(previous, faces, image, a);
        // The XMP stamp is carried over, so a side car already taken over is not taken over again
        // by syncFromXmp.
        ImageFaces result = new ImageFaces(size, lastModified, faces, true, previous == null ? 0 : previous.xmpStamp());
        synchronized (store) {
            store.put(file.getName(), result);
        }
        // The people are taught under the lock of this service, as in the other places that teach
        // them, so that a forget and the following learn for a face are not interleaved with
        // another thread.
        synchronized (this) {
            for (Face f : faces) {
                learnAssignments(file, f);
            }
        }
        syncFromXmp(ao); // before waiting threads and albums get to see the result
        synchronized (store) {
            result = store.get(file.getName());
        }
        // The waiting futures are completed only after syncFromXmp, so they get names from the
        // side car and never an older result.
        completeWaiting(file, result);
        ImageFaces shown = visible(result);
        if (!shown.faces().isEmpty()) {
            // tag updates are batched while analyzing
            tagsChanged(TAGS_DELAY_ANALYSIS);
        }
        if (!listeners.isEmpty()) {
            SwingUtilities.invokeLater(() -> listeners.forEach(l -> l.facesUpdated(ao, shown)));
        }
        return result;
    }

    /** The photo, rotated upright, faces are in the displayed orientation. */
    private static BufferedImage loadUpright(AlbumObject ao) throws IOException {
        // The image is loaded at most 768 px in size. Face boxes are kept as shares of the image,
        // so they hold for any size.
        Image im = ao.loadImage(true, LOAD_SIZE, false);
        if (im == null) {
            return null;
        }
        if (im instanceof BufferedImage) {
            return (BufferedImage) im;
        }
        // Images that are not a BufferedImage are drawn onto an RGB image of the same size.
        BufferedImage bi = new BufferedImage(im.getWidth(null), im.getHeight(null),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(im, 0, 0, null);
        g.dispose();
        return bi;
    }

    /** If, and why, an image needs to be analyzed. */
    enum Need {
        NONE, NEW, CHANGED
    }

    /** {@link Runnable} that may throw an {@link IOException}. */
    @FunctionalInterface
    interface IOAction {
        void run() throws IOException;
    }

    /**
     * NEW means no data yet and CHANGED means data for an older version of the file. Failed files,
     * and objects that are not plain image files, need nothing.
     */
    Need analysisNeed(AlbumObject ao) {
        if (ao.getCategory() != Category.image) {
            return Need.NONE;
        }
        File file = entryFile(ao);
        File image = imageFile(ao);
        if (file == null || image == null || failedFiles.contains(file) || !image.isFile()) {
            return Need.NONE;
        }
        FaceStore store = getStore(file.getParentFile());
        if (store == null) {
            return Need.NONE;
        }
        ImageFaces stored;
        synchronized (store) {
            stored = store.get(file.getName());
        }
        if (stored == null) {
            return Need.NEW;
        }
        return stored.isUpToDate(image.toPath()) ? Need.NONE : Need.CHANGED;
    }

    boolean needsAnalysis(AlbumObject ao) {
        return analysisNeed(ao) != Need.NONE;
    }

    /** Starts the timing of the steps of the analysis. */
    FaceTimings startTimings() {
        FaceTimings t = new FaceTimings();
        timings = t;
        return t;
    }

    /** The analysis of an image failed, note it to not do it again. */
    void analysisFailed(AlbumObject ao) {
        File file = entryFile(ao);
        if (file != null) {
            // The file is not tried again until it is deleted from the project data. Its waiters
            // get null.
            failedFiles.add(file);
            completeWaiting(file, null);
        }
    }

    private void clearAnalyzerFailure() {
        synchronized (analyzerLock) {
            analyzerFailure = null;
        }
    }

    private boolean isAnalyzerUnavailable() {
        synchronized (analyzerLock) {
            return analyzerFailure != null;
        }
    }

    private FaceAnalyzer analyzer() {
        synchronized (analyzerLock) {
            if (analyzer == null) {
                throw new IllegalStateException("Face analyzer not loaded");
            }
            return analyzer;
        }
    }

    /**
     * Starts loading the analyzer on a thread of its own, unless loaded or
     * loading already, and waits for it in short slices, running
     * {@code leave} between them so that the wait can be abandoned.
     *
     * @param ui    follows the progress of the load
     * @param leave stops the wait by throwing
     */
    FaceAnalyzer awaitAnalyzer(FaceAnalyzer.LoadMonitor ui, Runnable leave) throws Exception {
        for (;;) { // restarted when the load was cancelled
            CompletableFuture<FaceAnalyzer> f;
            synchronized (analyzerLock) {
                if (analyzer != null) {
                    return analyzer;
                }
                if (analyzerFailure != null) {
                    throw new IOException("Face analysis is unavailable: " + analyzerFailure, analyzerFailure);
                }
                if (loading == null) {
                    CompletableFuture<FaceAnalyzer> load = new CompletableFuture<>();
                    loading = load;
                    loadRelay.loadStarted();
                    Thread t = new Thread(() -> runLoad(load), "Face model loader");
                    t.setDaemon(true);
                    t.start();
                }
                f = loading;
            }
            // The monitor follows only the load it waits for. It is detached even when the wait is
            // abandoned by leave throwing.
            loadRelay.attach(ui);
            try {
                FaceAnalyzer a = await(f, leave);
                if (a != null) {
                    return a;
                }
            } finally {
                loadRelay.detach(ui);
            }
        }
    }

    /** The loaded analyzer, or {@code null} when the load was cancelled. */
    private static FaceAnalyzer await(CompletableFuture<FaceAnalyzer> f, Runnable leave) throws Exception {
        // The wait is done in slices of 250 ms, so leave can end it between slices by throwing.
        for (;;) {
            try {
                return f.get(250, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                leave.run();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                leave.run();
                // The interrupted state is set again before leaving, so the caller still sees it.
                throw new OperationAbortedException();
            } catch (ExecutionException ex) {
                Throwable cause = ex.getCause();
                if (cause instanceof OperationAbortedException) {
                    leave.run();
                    // A cancelled load returns null, and awaitAnalyzer then starts another load.
                    return null; // restarted for another load
                }
                // A cause that is not an Exception, such as an Error, is wrapped so the method can
                // throw it.
                throw cause instanceof Exception ? (Exception) cause : new IOException(cause);
            }
        }
    }

    private void runLoad(CompletableFuture<FaceAnalyzer> load) {
        try {
            FaceAnalyzer a = new DjlFaceAnalyzer(loadRelay, WORKERS);
            synchronized (analyzerLock) {
                analyzer = a;
                // loading is cleared under the lock, before the future completes, so a waiter that
                // finds the load cancelled starts a fresh one instead of reusing this one.
                loading = null;
            }
            load.complete(a);
        } catch (Throwable ex) {
            // A cancelled load is not recorded as a failure, so a later request can load the model
            // again. Any other failure blocks the analysis until it is cleared by a setting
            // change, a project opening or an explicit request.
            boolean cancelled = loadRelay.isCancelled();
            synchronized (analyzerLock) {
                loading = null;
                if (!cancelled) {
                    analyzerFailure = ex;
                }
            }
            if (!cancelled) {
                System.err.println("Could not load face analysis models: " + ex);
            }
            load.completeExceptionally(cancelled ? new OperationAbortedException() : ex);
        } finally {
            loadRelay.loadDone();
        }
    }

    /** Forgets the images of a folder that are neither among {@code keys} nor on disk. */
    void removeMissing(File dir, Set<String> keys) {
        FaceStore store = getStore(dir);
        if (store == null) {
            return;
        }
        synchronized (store) {
            List<String> gone = new ArrayList<>();
            for (String name : store.images().keySet()) {
                // A name among keys is kept even when its file is missing.
                if (!keys.contains(name) && !new File(dir, name).exists()) {
                    gone.add(name);
                }
            }
            gone.forEach(store::remove);
        }
    }

    private void completeWaiting(File file, ImageFaces faces) {
        List<CompletableFuture<ImageFaces>> list;
        synchronized (waiting) {
            list = waiting.remove(file.getAbsoluteFile());
        }
        if (list != null) {
            // Waiters get only the shown faces, the same ones getCachedFaces returns.
            ImageFaces shown = visible(faces);
            list.forEach(cf -> cf.complete(shown));
        }
    }

    /** Makes all the waiting threads give up, so that the user is not left waiting. */
    private void failWaiting(Throwable ex) {
        List<CompletableFuture<ImageFaces>> all = new ArrayList<>();
        synchronized (waiting) {
            waiting.values().forEach(all::addAll);
            waiting.clear();
        }
        all.forEach(cf -> cf.completeExceptionally(ex));
    }

    /** Follows links to the object they point to, at most 8 steps. */
    private static AlbumObject owner(AlbumObject ao) {
        AlbumObject owner = ao;
        // The walk along links stops after 8 steps, so a chain of links that loops back still
        // ends.
        for (int i = 0; i < 8 && owner instanceof LinkAlbumObject; i++) {
            AlbumObject target = ((LinkAlbumObject) owner).getTarget();
            if (target == null) {
                break;
            }
            owner = target;
        }
        return owner;
    }

    /**
     * The file under which the faces of an image are stored: the key of the
     * image in the folder of its parent, following {@link LinkAlbumObject links}.
     */
    static File entryFile(AlbumObject ao) {
        AlbumObject owner = owner(ao);
        AlbumObject folder = owner.getParent();
        // Without a parent folder, the folder of the file of the object is used.
        File dir = folder != null ? folder.getFile()
                : owner.getFile() != null ? owner.getFile().getParentFile() : null;
        return dir == null ? null : new File(plain(dir), owner.getKey());
    }

    /** The file the image is in. */
    private static File imageFile(AlbumObject ao) {
        File f = owner(ao).getFile();
        return f == null ? null : plain(f);
    }

    /** A plain, absolute {@link File} of the same path. */
    private static File plain(File f) {
        // Rebuilt from the path, so the key has the plain File class and compares equal to the
        // other keys of the same path.
        return new File(f.getPath()).getAbsoluteFile();
    }

    private static File facesFile(File dir) {
        return new File(new File(dir, MILENIX_FOLDER), FACES_FILE);
    }

    private FaceStore getStore(File dir) {
        if (dir == null) {
            return null;
        }
        File key = dir.getAbsoluteFile();
        // A folder is remembered as unwritable until a project opens, face data is deleted, or a
        // folder moves, so the writable test is not repeated for every image.
        if (unwritableDirs.contains(key)) {
            return null;
        }
        synchronized (stores) {
            FaceStore s = stores.get(key);
            if (s != null) {
                return s;
            }
        }
        // A folder that can't be written gets no store, so it is never analyzed and its data file
        // is never read.
        if (!isWritable(key)) {
            // files on read only media, tested without reading the data file
            unwritableDirs.add(key);
            return null;
        }
        // Loaded outside the lock of the map, so a slow read does not block other folders. It uses
        // the same model id and vector size as the people store, so the vectors of both can be
        // compared.
        FaceStore loaded = FaceStore.load(facesFile(key).toPath(), "retinaface+face_feature/1", 512);
        synchronized (stores) {
            // may have been loaded by another thread meanwhile
            FaceStore existing = stores.get(key);
            if (existing != null) {
                return existing;
            }
            stores.put(key, loaded);
            return loaded;
        }
    }

    /** Tested without reading the data file - just that the folders can be written into. */
    private static boolean isWritable(File dir) {
        if (!dir.isDirectory() || !Files.isWritable(dir.toPath())) {
            return false;
        }
        // A missing .milenix folder counts as writable, since it is created inside the writable
        // folder.
        File milenixDir = new File(dir, MILENIX_FOLDER);
        return !milenixDir.exists() || Files.isWritable(milenixDir.toPath());
    }

    //====================================================================
    //   Saving the data, after it has changed
    //====================================================================

    /** Writes the changed data in the background. */
    private final ScheduledExecutorService saver = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Face data saver");
        t.setDaemon(true);
        return t;
    });

    private ScheduledFuture<?> pendingSave;

    private void scheduleSave() {
        synchronized (saver) {
            // At most one save is pending. Changes made during the 2 s delay are written by that
            // same save.
            if (pendingSave == null || pendingSave.isDone()) {
                pendingSave = saver.schedule(this::saveStores, 2, TimeUnit.SECONDS);
            }
        }
    }

    /** Writes all the changed face data to disk now. */
    public void saveStores() {
        List<Map.Entry<File, FaceStore>> snapshot;
        // Saves run on a copy of the entries, so the lock of the map is not held while writing to
        // disk.
        synchronized (stores) {
            snapshot = new ArrayList<>(stores.entrySet());
        }
        for (Map.Entry<File, FaceStore> e : snapshot) {
            save(e.getKey(), e.getValue());
        }
    }

    private void save(File dir, FaceStore store) {
        if (!dir.isDirectory()) {
            // deleted folders must not get new ".milenix" folders
            synchronized (stores) {
                // The two-argument remove drops the entry only while it still maps to this store,
                // and not a store put there meanwhile, for example by folderMoved.
                stores.remove(dir, store);
            }
            return;
        }
        try {
            boolean[] saved = new boolean[1];
            writeUninterrupted(() -> {
                synchronized (store) {
                    // The dirty state is read under the same lock as the write, so the folder is
                    // registered only when data was actually written.
                    saved[0] = store.isDirty();
                    store.saveIfChanged();
                }
            });
            if (saved[0]) {
                registerFolder(dir);
            }
        } catch (ClosedByInterruptException ex) {
            System.err.println("Could not save face data in " + dir + ": interrupted");
        } catch (IOException ex) {
            System.err.println("Could not save face data in " + dir + ": " + ex);
            // After a failed write the folder gets no store from getStore any more, so it stops
            // collecting data that can't be saved.
            unwritableDirs.add(dir);
        }
    }

    /**
     * Runs a write with the interrupted state of the thread cleared, trying up to
     * three times when interrupted, and restores the interrupted state afterwards.
     */
    static void writeUninterrupted(IOAction write) throws IOException {
        // The flag is cleared first because an interrupted thread makes the NIO channel write fail
        // with ClosedByInterruptException. The flag is set again in the finally, also when all
        // three attempts fail.
        boolean interrupted = Thread.interrupted();
        try {
            int attempt = 1;
            for (;;) {
                try {
                    write.run();
                    return;
                } catch (ClosedByInterruptException ex) {
                    interrupted = true;
                    interrupted |= Thread.interrupted();
                    if (attempt++ == 3) {
                        throw ex;
                    }
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Notes a folder having face data in the registry. */
    private void registerFolder(File dir) {
        synchronized (registryLock) {
            Set<String> reg = registry();
            // The registry is written only when the folder is new to it.
            if (reg.add(dir.getAbsolutePath())) {
                writeRegistry(reg);
            }
        }
    }

    private Set<String> registry() {
        // Read once and kept in memory. A failed read gives an empty registry.
        if (folderRegistry == null) {
            folderRegistry = new TreeSet<>();
            try {
                Path p = registryFile().toPath();
                if (Files.exists(p)) {
                    for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
                        if (!line.isBlank()) {
                            folderRegistry.add(line.trim());
                        }
                    }
                }
            } catch (IOException ex) {
                System.err.println("Could not read " + registryFile() + ": " + ex);
            }
        }
        return folderRegistry;
    }

    private void writeRegistry(Set<String> reg) {
        try {
            // Written as a whole to replace the old file, one folder per line.
            byte[] data = (String.join("\n", reg) + "\n").getBytes(StandardCharsets.UTF_8);
            writeUninterrupted(() -> BinaryIO.writeAtomically(registryFile().toPath(), data));
        } catch (IOException ex) {
            System.err.println("Could not write " + registryFile() + ": " + ex);
        }
    }

    private static File configDir() {
        return MiniConfig.getMiniConfig().configDir;
    }

    private static File registryFile() {
        return new File(configDir(), FOLDER_REGISTRY_FILE);
    }

    //====================================================================
    //   Regions in the XMP of the images
    //====================================================================

    /** Whether the engine of the object reads XMP; {@code true} when it has no engine. */
    public static boolean readsXmp(AlbumObject ao) {
        AlbumBean engine = ao.getEngine();
        return engine == null || engine.isReadXmp();
    }

    /**
     * Takes over the regions in the {@code XMP} of a photo: pairs them with
     * the stored faces, adds the rectangles not paired with a face, and names
     * the faces after the people in the regions, creating people as needed.
     * Does nothing when the {@code XMP} has not changed since the last time.
     */
    void syncFromXmp(AlbumObject ao) {
        File file = regionFile(ao);
        if (file == null || !readsXmp(ao)) {
            return;
        }
        FaceStore store = getStore(file.getParentFile());
        if (store == null) {
            return;
        }
        List<XmpFaceRegions.Region> regions = XmpFaceRegions.read(ao);
        long stamp = XmpFaceRegions.stamp(regions);
        ImageFaces img;
        synchronized (store) {
            img = store.get(file.getName());
        }
        // Without stored faces, an empty side car has nothing to take over. With stored faces, an
        // equal stamp means it was taken over already.
        if (img == null ? regions.isEmpty() : img.xmpStamp() == stamp) {
            return; // nothing new in the side car
        }
        boolean named = false;
        List<Face> added = new ArrayList<>(); // the regions new from the side car
        synchronized (this) {
            try {
                PeopleStore ps = getPeople();
                synchronized (store) {
                    img = store.get(file.getName());
                    // Read again under the locks, because the faces may have changed since the
                    // check above.
                    if (img == null) {
                        // A new entry is marked as not analyzed, so the analysis still runs for
                        // this image later.
                        img = notAnalyzed(imageFile(ao));
                        if (img == null) {
                            return;
                        }
                    }
                    List<Face> faces = new ArrayList<>(img.faces());
                    List<XmpFaceRegions.Region> areas = new ArrayList<>();
                    for (XmpFaceRegions.Region r : regions) {
                        if (r.shape() != XmpFaceRegions.Shape.POINT && r.hasArea()) {
                            areas.add(r);
                        }
                    }
                    int[] paired = XmpFaceRegions.pair(areas, faces);
                    for (int i = 0; i < areas.size(); i++) {
                        XmpFaceRegions.Region r = areas.get(i);
                        Face f;
                        if (paired[i] >= 0) {
                            f = faces.get(paired[i]);
                            if (r.description() != null && f.description() == null) {
                                f = f.withDescription(r.description());
                            }
                        } else if (r.shape() == XmpFaceRegions.Shape.RECTANGLE) {
                            // a rectangle not paired with any stored face
                            f = Face.region(r.x(), r.y(), r.w(), r.h(), r.type(), r.description());
                            added.add(f);
                        } else {
                            continue;
                        }
                        if (r.name() != null && f.personId() == null) {
                            Person p = ps.findByName(r.name()).orElse(null);
                            // A name is not given to a face that has been marked as not being that
                            // person.
                            if (p == null || !ps.isRejected(f, p)) {
                                if (p == null) {
                                    p = ps.addPerson(r.name());
                                    // so that name completion offers the new person
                                    personNames().addAll(Collections.singleton(p.name()));
                                }
                                f = f.withPerson(p.id());
                                if (f.hasEmbedding()) {
                                    // no print -> nothing to learn from
                                    ps.learn(p, Exemplar.of(f, file));
                                }
                                named = true;
                            }
                        }
                        if (paired[i] >= 0) {
                            faces.set(paired[i], f);
                        } else {
                            faces.add(f);
                        }
                    }
                    // The stamp is stored with the merged faces, so the same side car is not
                    // merged again.
                    store.put(file.getName(), img.withFaces(faces).withXmpStamp(stamp));
                }
                writeUninterrupted(ps::saveIfChanged);
            } catch (IOException ex) {
                System.err.println("Could not take over the regions of " + file + ": " + ex);
                return; // stamp not updated, tried again next time
            }
        }
        scheduleSave();
        if (named || !added.isEmpty()) {
            facesChanged(ao, file, store);
        }
        // one job computes the embeddings of all the new faces of the image
        for (Face f : added) {
            // One job computes the embeddings of all the faces of the image that lack them, so one
            // successful request is enough.
            if (requestPrints(ao, f) != null) {
                break;
            }
        }
    }

    /** If the face has been marked as not being the named person. */
    synchronized boolean isRejected(AlbumObject ao, Face face, String name) {
        File file = entryFile(ao);
        if (file == null) {
            return false;
        }
        try {
            PeopleStore ps = getPeople();
            Person p = ps.findByName(name).orElse(null);
            return p != null && ps.isRejected(storedFace(file, face), p);
        } catch (IOException ex) {
            return false;
        }
    }

    /** If the name belongs to an excluded person. */
    synchronized boolean isExcludedName(String name) {
        try {
            return name != null && getPeople().findByName(name).map(Person::isExcluded).orElse(false);
        } catch (IOException ex) {
            return false;
        }
    }

    /** Writes the changed regions of an image to its {@code XMP}, if writing XMP is on. */
    public int flushXmp(AlbumObject ao) throws IOException {
        File file = regionFile(ao);
        // remove returns null when the image has no unwritten changes, and nothing is written
        // then. When writing XMP is off, the changes are dropped.
        if (file == null || xmpDirty.remove(file) == null) {
            return 0;
        }
        return Config.getConfig().isWriteXmp() ? writeRegionsToXmp(ao) : 0;
    }

    /** Writes the changed regions of an image to its {@code XMP}, on a background thread. */
    public void flushXmpLater(AlbumObject ao) {
        File file = regionFile(ao);
        if (file != null && xmpDirty.containsKey(file)) {
            regionLoader.execute(() -> {
                try {
                    flushXmp(ao);
                } catch (IOException | RuntimeException ex) {
                    System.err.println("Could not write the regions of " + file + " to XMP: " + ex);
                }
            });
        }
    }

    private void flushAllXmp() {
        for (AlbumObject ao : new ArrayList<>(xmpDirty.values())) {
            try {
                flushXmp(ao);
            } catch (IOException | RuntimeException ex) {
                System.err.println("Could not write the regions of " + ao.getFile() + " to XMP: " + ex);
            }
        }
    }

    /**
     * Writes the regions and names of an image to its {@code XMP},
     * whether or not writing XMP is turned on.
     *
     * @return the number of changes written
     */
    public int writeNamesToXmp(AlbumObject ao) throws IOException {
        return writeNamesToXmp(ao, false);
    }

    /**
     * @param includeGuesses also the confident guesses of the analyzer,
     *                       otherwise only confirmed names
     */
    public int writeNamesToXmp(AlbumObject ao, boolean includeGuesses) throws IOException {
        File file = regionFile(ao);
        if (file != null) {
            // The regions are written here, so the pending change is dropped and not written again
            // on flush.
            xmpDirty.remove(file); // written here, no reason to write again
        }
        return writeRegionsToXmp(ao, includeGuesses);
    }

    /** Removes the people, and their regions, from the {@code XMP} of the image. */
    public int removeNamesFromXmp(AlbumObject ao) throws IOException {
        File file = regionFile(ao);
        FaceStore store = file == null ? null : getStore(file.getParentFile());
        if (store != null) {
            // take over the current regions first
            syncFromXmp(ao);
            xmpDirty.remove(file);
        }
        int removed = XmpFaceRegions.removePeople(ao);
        if (removed > 0 && store != null) {
            // The stamp of the rewritten side car is stored, so the removal is not taken over as a
            // new change.
            long stamp = XmpFaceRegions.stamp(XmpFaceRegions.read(ao));
            synchronized (store) {
                ImageFaces now = store.get(file.getName());
                if (now != null) {
                    store.put(file.getName(), now.withXmpStamp(stamp));
                }
            }
            scheduleSave();
        }
        return removed;
    }

    private int writeRegionsToXmp(AlbumObject ao) throws IOException {
        return writeRegionsToXmp(ao, false);
    }

    private int writeRegionsToXmp(AlbumObject ao, boolean includeGuesses) throws IOException {
        File file = regionFile(ao);
        FaceStore store = file == null ? null : getStore(file.getParentFile());
        if (store == null) {
            return 0;
        }
        // take over the changes in the side car first
        syncFromXmp(ao);
        boolean inSync = false;
        ImageFaces img;
        synchronized (store) {
            img = store.get(file.getName());
        }
        if (img == null) {
            return 0;
        }
        if (readsXmp(ao)) {
            // The flag is true only when the side car has not changed since it was last taken
            // over. It is passed on to XmpFaceRegions.sync.
            inSync = img.xmpStamp() == XmpFaceRegions.stamp(XmpFaceRegions.read(ao));
        }
        List<Face> regions = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<FaceLabel> guesses = includeGuesses ? labels(ao, img, true) : null;
        synchronized (this) {
            PeopleStore ps = getPeople();
            List<Face> faces = img.faces();
            for (int i = 0; i < faces.size(); i++) {
                Face f = faces.get(i);
                Person p = f.personId() == null ? null : ps.get(f.personId());
                if (p == null && guesses != null && i < guesses.size()) {
                    FaceLabel l = guesses.get(i);
                    if (!l.isUnknown() && l.isConfident()) {
                        p = l.person();
                    }
                }
                if (p != null && p.isExcluded()) {
                    p = null;
                }
                // A face is written when it has a person, was drawn by the user, has a
                // description, or is a region of another type. Unnamed detections are left out.
                if (p != null || f.isManual() || f.description() != null || !f.isFace()) {
                    regions.add(f);
                    names.add(p == null ? null : p.name());
                }
            }
        }
        // Nothing to write, and nothing written before, so the side car is not touched.
        if (regions.isEmpty() && img.xmpStamp() == 0) {
            return 0;
        }
        int changes = XmpFaceRegions.sync(ao, regions, names, inSync);
        if (changes > 0) {
            // The new stamp is stored, so this write is not taken over again as a change from the
            // side car.
            long stamp = XmpFaceRegions.stamp(XmpFaceRegions.read(ao));
            synchronized (store) {
                ImageFaces now = store.get(file.getName());
                if (now != null) {
                    store.put(file.getName(), now.withXmpStamp(stamp));
                }
            }
            scheduleSave();
        }
        return changes;
    }

    /** Reads and writes regions off the Swing thread. */
    private final ExecutorService regionLoader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Region loader");
        t.setDaemon(true);
        return t;
    });

    /**
     * The regions of a photo, read on a background thread after its
     * analysis, if on, and after taking over the regions of its {@code XMP}.
     * Completes with {@code null} when the faces of the photo can't be stored.
     */
    public CompletableFuture<ImageFaces> getRegionsAsync(AlbumObject ao) {
        File file = regionFile(ao);
        if (file == null || getStore(file.getParentFile()) == null) {
            return CompletableFuture.completedFuture(null);
        }
        // wait for the analysis only when it is on
        CompletableFuture<ImageFaces> faces = isEnabled(ao) && !isAnalyzerUnavailable()
                ? getFacesAsync(ao) : CompletableFuture.completedFuture(null);
        // Runs on the region loader, so the side car is read off the Swing thread.
        return faces.thenApplyAsync(analyzed -> {
            try {
                syncFromXmp(ao);
            } catch (RuntimeException ex) {
                System.err.println("Could not read the regions of " + file + ": " + ex);
            }
            ImageFaces regions = peekFaces(ao);
            if (regions == null) {
                regions = userRegions(ao);
            }
            // An image with no stored data gets an empty not-analyzed entry, so the future never
            // completes with null once a store exists.
            return regions != null ? regions
                    : new ImageFaces(0, 0, Collections.emptyList(), false, 0);
        }, regionLoader);
    }

    /** If the photo has faces or regions with data given by the user. */
    public boolean hasUserTags(AlbumObject ao) {
        File file = regionFile(ao);
        if (file == null || (!isEnabled(ao) && !hasStore(file.getParentFile()))) {
            return false;
        }
        // Faces without user data are ignored here. An image counts only with at least one face or
        // region carrying user data.
        ImageFaces img = userRegions(ao);
        return img != null && !img.faces().isEmpty();
    }

    /** The faces and regions of a photo that carry data given by the user. */
    private ImageFaces userRegions(AlbumObject ao) {
        File file = regionFile(ao);
        FaceStore store = file == null ? null : getStore(file.getParentFile());
        if (store == null) {
            return null;
        }
        ImageFaces img;
        synchronized (store) {
            img = store.get(file.getName());
        }
        if (img == null) {
            return null;
        }
        List<Face> keep = new ArrayList<>();
        for (Face f : img.faces()) {
            if (f.hasUserData()) {
                keep.add(f);
            }
        }
        return img.withFaces(keep);
    }

    //====================================================================
    //   Keeping the faces in sync when the image itself gets rewritten
    //====================================================================

    /**
     * Called before the metadata of a file gets rewritten, so that its faces
     * stay valid although the size and date of the file change.
     *
     * @return the faces to pass to {@link #metadataRewritten}, or {@code null}
     * when there are no up to date faces
     */
    public ImageFaces beforeMetadataRewrite(File file) {
        File f = file.getAbsoluteFile();
        File dir = f.getParentFile();
        if (dir == null) {
            return null;
        }
        boolean cached;
        synchronized (stores) {
            cached = stores.containsKey(dir);
        }
        // A folder with no data in memory or on disk has nothing to keep, and no store is created
        // for it.
        if (!cached && !facesFile(dir).exists()) {
            return null;
        }
        FaceStore store = getStore(dir);
        if (store == null) {
            return null;
        }
        ImageFaces faces;
        synchronized (store) {
            faces = store.get(f.getName());
        }
        // Only up-to-date faces are handed out, so faces of an image that has since changed are
        // not made current again.
        return faces != null && faces.isUpToDate(f.toPath()) ? faces : null;
    }

    /**
     * Updates the size and date stored with the faces of a file whose metadata
     * has been rewritten, unless the faces changed meanwhile.
     */
    public void metadataRewritten(File file, ImageFaces before) {
        if (before == null) {
            return;
        }
        File f = file.getAbsoluteFile();
        FaceStore store = getStore(f.getParentFile());
        if (store == null) {
            return;
        }
        try {
            Path path = f.toPath();
            long size = Files.size(path);
            long modified = Files.getLastModifiedTime(path).toMillis();
            synchronized (store) {
                ImageFaces now = store.get(f.getName());
                // only when not changed meanwhile
                if (now != null && now.fileSize() == before.fileSize()
                        && now.lastModified() == before.lastModified()) {
                    // Only the size and date are refreshed. When the faces changed between the two
                    // calls, their own size and date are kept.
                    store.put(f.getName(), now.withFile(size, modified));
                }
            }
            scheduleSave();
        } catch (IOException e) {
            // the file can't be read; the faces are left as they are
        }
    }

    //====================================================================
    //   Keeping the faces in sync when a file gets moved
    //====================================================================

    /** Follows a moved file or folder with its face data and the references of the people to it. */
    public void fileMoved(File from, File to) {
        File src = from.getAbsoluteFile();
        File dest = to.getAbsoluteFile();
        if (src.equals(dest)) {
            return;
        }
        try {
            // Called after the move, so the destination tells whether a folder or a file was
            // moved.
            if (dest.isDirectory()) {
                folderMoved(src, dest);
            } else {
                imageMoved(src, dest);
            }
            synchronized (this) {
                PeopleStore ps = getPeople();
                // The people keep the path of the image each exemplar came from, and those paths
                // are rewritten to the new location.
                if (ps.relocate(src.getPath(), dest.getPath())) {
                    writeUninterrupted(ps::save);
                }
            }
        } catch (IOException ex) {
            System.err.println("Could not update face data after moving " + src + ": " + ex);
        }
        scheduleSave();
        tagsChanged(TAGS_DELAY_EDIT);
    }

    private void imageMoved(File src, File dest) {
        FaceStore from = getStore(src.getParentFile());
        if (from == null) {
            return;
        }
        ImageFaces faces;
        synchronized (from) {
            faces = from.get(src.getName());
            // The entry is removed from the old folder even when the new folder can't store faces.
            from.remove(src.getName());
        }
        FaceStore to = getStore(dest.getParentFile());
        if (faces != null && to != null) {
            synchronized (to) {
                to.put(dest.getName(), faces);
            }
        }
    }

    private void folderMoved(File src, File dest) {
        // A separator is added to the prefix, so a folder named photos2 does not count as inside a
        // folder named photos.
        String prefix = src.getPath() + File.separator;
        Map<File, FaceStore> moved = new LinkedHashMap<>();
        synchronized (stores) {
            for (Iterator<Map.Entry<File, FaceStore>> it = stores.entrySet().iterator(); it.hasNext();) {
                Map.Entry<File, FaceStore> e = it.next();
                String path = e.getKey().getPath();
                if (path.equals(src.getPath()) || path.startsWith(prefix)) {
                    it.remove();
                    moved.put(new File(dest.getPath() + path.substring(src.getPath().length())), e.getValue());
                }
            }
        }
        for (Map.Entry<File, FaceStore> e : moved.entrySet()) {
            FaceStore old = e.getValue();
            synchronized (old) {
                // A clean store has nothing to carry over and is simply dropped. A dirty one is
                // copied to a store bound to the data file of the new folder, because the old
                // store writes to the old path.
                if (!old.isDirty()) {
                    continue; // nothing unwritten, will reload fine from the new folder
                }
                FaceStore copy = FaceStore.create(facesFile(e.getKey()).toPath(), old.modelId(), old.vectorDim());
                old.images().forEach(copy::put);
                synchronized (stores) {
                    stores.put(e.getKey(), copy);
                }
            }
        }
        // The new paths may be writable, so the unwritable marks of the old paths are dropped.
        unwritableDirs.removeIf(d -> d.getPath().equals(src.getPath()) || d.getPath().startsWith(prefix));
        synchronized (registryLock) {
            Set<String> reg = registry();
            List<String> renamed = new ArrayList<>();
            for (Iterator<String> it = reg.iterator(); it.hasNext();) {
                String dir = it.next();
                if (dir.equals(src.getPath()) || dir.startsWith(prefix)) {
                    it.remove();
                    renamed.add(dest.getPath() + dir.substring(src.getPath().length()));
                }
            }
            if (!renamed.isEmpty()) {
                reg.addAll(renamed);
                writeRegistry(reg);
            }
        }
    }

    //====================================================================
    //   People
    //====================================================================

    /** The people of all the projects. Read on demand. */
    public synchronized PeopleStore getPeople() throws IOException {
        if (people == null) {
            people = PeopleStore.load(new File(configDir(), PEOPLE_FILE).toPath(),
                    "retinaface+face_feature/1", 512);
            people.setOnSaved(this::peopleSaved);
        }
        return people;
    }

    public synchronized void savePeople() throws IOException {
        if (people != null) {
            writeUninterrupted(people::saveIfChanged);
        }
    }

    //====================================================================
    //   Editing the people - keeping the open people editor updated
    //====================================================================

    private final List<Runnable> peopleListeners = new CopyOnWriteArrayList<>();
    private static final int PEOPLE_DELAY = 300;
    private Timer peopleTimer;

    /** Called when the people have been saved, from any thread. */
    private void peopleSaved() {
        // Saves made while the timer runs are shown by that same run, so listeners get at most one
        // call per 300 ms burst.
        onEDT(() -> {
            if (peopleTimer == null) {
                peopleTimer = new Timer(PEOPLE_DELAY, e -> peopleListeners.forEach(Runnable::run));
                peopleTimer.setRepeats(false);
            }
            if (!peopleTimer.isRunning()) { // a new save a bit later gets displayed by this
                peopleTimer.start();
            }
        });
    }

    public void addPeopleListener(Runnable l) {
        peopleListeners.add(l);
    }

    public void removePeopleListener(Runnable l) {
        peopleListeners.remove(l);
    }

    /** A change made by the user, notified right away. */
    private void peopleChanged() {
        // Dropped so that the next call of personNames rebuilds the list with the new names.
        personNames = null;
        tagsChanged(TAGS_DELAY_EDIT);
        onEDT(() -> peopleListeners.forEach(Runnable::run));
    }

    /** @throws IllegalArgumentException when the name is already taken by another person */
    public synchronized void renamePerson(Person p, String newName) throws IOException {
        String n = newName == null ? "" : newName.trim();
        if (n.isEmpty() || n.equals(p.name())) {
            return;
        }
        PeopleStore ps = getPeople();
        synchronized (ps) {
            Person other = ps.findByName(n).orElse(null);
            if (other != null && other != p) {
                throw new IllegalArgumentException(n);
            }
            ps.rename(p, n);
        }
        savePeople();
        peopleChanged();
    }

    /** Merges one person into another. */
    public synchronized void mergePeople(Person from, Person into) throws IOException {
        PeopleStore ps = getPeople();
        synchronized (ps) {
            ps.merge(from, into);
        }
        savePeople();
        peopleChanged();
    }

    public synchronized void excludePerson(Person p) throws IOException {
        PeopleStore ps = getPeople();
        synchronized (ps) {
            ps.exclude(p);
        }
        savePeople();
        peopleChanged();
    }

    public synchronized void includePerson(Person p) throws IOException {
        PeopleStore ps = getPeople();
        synchronized (ps) {
            ps.include(p);
        }
        savePeople();
        peopleChanged();
    }

    public synchronized void deletePerson(Person p) throws IOException {
        PeopleStore ps = getPeople();
        synchronized (ps) {
            ps.removePerson(p);
        }
        savePeople();
        peopleChanged();
    }

    //====================================================================
    //   Names in the albums
    //====================================================================

    /** The person in a face. */
    public static final class FaceLabel {
        private final Person person;
        private final boolean confirmed;
        private final boolean confident;
        private final float score;

        FaceLabel(Person person, boolean confirmed, boolean confident, float score) {
            this.person = person;
            this.confirmed = confirmed;
            // A confirmed name always counts as confident.
            this.confident = confirmed || confident;
            this.score = score;
        }

        /** The person, {@code null} when the face is not recognized. */
        public Person person() {
            return person;
        }

        /** If the name has been given by the user. */
        public boolean isConfirmed() {
            return confirmed;
        }

        /** If the name is confirmed or a confident guess. */
        public boolean isConfident() {
            return confident;
        }

        /** The similarity of the person and the face, 1 for confirmed names. */
        public float score() {
            return score;
        }

        public boolean isUnknown() {
            return person == null;
        }
    }

    private static final FaceLabel UNKNOWN = new FaceLabel(null, false, false, 0f);

    /** The minimum similarity for a name to be called a confident guess. */
    public static final float CONFIDENT_SCORE = 0.65f;

    /** A guess has to score within this of the best match of the face. */
    private static final float RUNNER_UP_MARGIN = 0.10f;

    /** The person in a face, confirmed or guessed. */
    public synchronized FaceLabel label(AlbumObject ao, Face face) throws IOException {
        File file = ao == null ? null : entryFile(ao);
        if (file == null) {
            return UNKNOWN;
        }
        List<Face> all = null;
        FaceStore store = getStore(file.getParentFile());
        if (store != null) {
            synchronized (store) {
                ImageFaces img = store.get(file.getName());
                all = img == null ? null : img.faces();
            }
        }
        int i = all == null ? -1 : indexOf(all, face);
        if (i < 0) {
            // a face that is not stored - label it on its own
            all = Collections.singletonList(face);
            // A face that is not stored is labeled on its own, with no other faces competing for
            // people.
            i = 0;
        }
        AlbumObject projectRoot = projectRoot(ao);
        return labels(getPeople(), all, isEnabled(ao), matchThreshold(projectRoot), projectRoot).get(i);
    }

    /** The people in the faces of the given image. */
    public synchronized List<FaceLabel> labels(AlbumObject ao, List<Face> faces) throws IOException {
        File file = ao == null || faces.isEmpty() ? null : entryFile(ao);
        if (file == null) {
            // No file, or no faces, gives one unknown label per face.
            return Collections.nCopies(faces.size(), UNKNOWN);
        }
        List<Face> stored = new ArrayList<>(faces.size());
        for (Face f : faces) {
            stored.add(storedFace(file, f));
        }
        AlbumObject projectRoot = projectRoot(ao);
        return labels(getPeople(), stored, isEnabled(ao), matchThreshold(projectRoot), projectRoot);
    }

    /**
     * Names the faces of a photo. Confirmed names win, and every person is
     * given to at most one of the faces. Excluded people come out as unknown.
     *
     * @param withSuggestions whether guesses are made at all
     * @param threshold       the similarity a guess has to reach
     */
    private static List<FaceLabel> labels(PeopleStore ps, List<Face> faces, boolean withSuggestions,
            float threshold, AlbumObject projectRoot) {
        // unnamed faces that are not shown or not recognizable don't compete for names
        List<Face> shown = visible(new ImageFaces(0, 0, faces, true, 0), projectRoot).faces();
        List<Face> competing = new ArrayList<>(faces.size());
        for (Face f : faces) {
            // An unnamed face that is hidden, or too small or without an embedding to be
            // recognized, is set to null. It then does not take a person away from a face that is
            // shown.
            competing.add(f.personId() == null && (!shown.contains(f) || !isRecognizable(f)) ? null : f);
        }
        PeopleStore.Match[] who = assign(ps, competing, withSuggestions, threshold, RUNNER_UP_MARGIN);
        // A guess is confident from the higher of the match threshold and CONFIDENT_SCORE: at
        // level 3 (0.7) from 0.7, at level 0 (0.4) from 0.65.
        float confidentFrom = Math.max(threshold, CONFIDENT_SCORE);
        List<FaceLabel> labels = new ArrayList<>(who.length);
        for (int i = 0; i < who.length; i++) {
            PeopleStore.Match m = who[i];
            boolean confirmed = m != null && faces.get(i).personId() != null;
            // Excluded people, confirmed or guessed, come out as unknown.
            labels.add(m == null || m.person().isExcluded() ? UNKNOWN
                    : confirmed ? new FaceLabel(m.person(), true, true, 1)
                    : new FaceLabel(m.person(), false, m.score() >= confidentFrom, m.score()));
        }
        return labels;
    }

    /**
     * Gives each person to at most one of the faces, the confirmed names first
     * and then the best scoring guesses. A face only takes a guess that scores
     * within {@code margin} of its best match. {@code null} faces are skipped.
     */
    private static PeopleStore.Match[] assign(PeopleStore ps, List<Face> faces, boolean withSuggestions,
            float threshold, float margin) {
        PeopleStore.Match[] who = new PeopleStore.Match[faces.size()];
        Set<Person> taken = new HashSet<>();
        for (int i = 0; i < who.length; i++) {
            Face face = faces.get(i);
            Person confirmed = face == null || face.personId() == null ? null : ps.get(face.personId());
            if (confirmed != null) {
                // Confirmed names score 1 and are taken first, so no guess can give their person
                // to another face.
                who[i] = new PeopleStore.Match(confirmed, 1);
                taken.add(confirmed);
            }
        }
        if (!withSuggestions) {
            return who;
        }
        List<Map.Entry<Integer, PeopleStore.Match>> candidates = new ArrayList<>();
        float[] best = new float[who.length];
        for (int i = 0; i < who.length; i++) {
            Face face = faces.get(i);
            if (face == null || who[i] != null || !face.hasEmbedding()) {
                continue;
            }
            // Names rejected for the face are passed on, so those people are not suggested for it.
            for (PeopleStore.Match m : ps.matches(face.embedding(), threshold, face.rejected())) {
                if (taken.contains(m.person())) {
                    continue;
                }
                candidates.add(Map.entry(i, m));
                best[i] = Math.max(best[i], m.score());
            }
        }
        candidates.sort((a, b) -> Float.compare(b.getValue().score(), a.getValue().score()));
        for (Map.Entry<Integer, PeopleStore.Match> c : candidates) {
            int i = c.getKey();
            // The margin is measured from the best match of the face. With a best of 0.8 and a
            // margin of 0.1, a person scoring 0.68 is not taken for it. taken.add comes last, so a
            // person is used up only when the face takes them.
            if (c.getValue().score() >= best[i] - margin && who[i] == null && taken.add(c.getValue().person())) {
                who[i] = c.getValue();
            }
        }
        return who;
    }

    /** The loosest matching threshold, used when finding excluded people to hide. */
    private static final float HIDE_THRESHOLD = MATCH_THRESHOLDS[0];

    /** The smallest face, as a share of the image, that is used for recognition. */
    static final float MIN_RECOGNIZABLE_SIZE = 0.03f;

    /** The names of the people that are not excluded, for name completion; reset when the people change. */
    private WordList personNames;

    static boolean isRecognizable(Face f) {
        // Example: on a 768 px thumbnail the minimum of 0.03 is about 23 px on the longer side.
        return f.hasEmbedding() && Math.max(f.w(), f.h()) >= MIN_RECOGNIZABLE_SIZE;
    }

    /**
     * The boxes of the faces and {@code XMP} regions of an image to hide.
     *
     * @param edited map the boxes through the filters applied to the photo
     */
    public List<Rectangle2D> getHiddenFaces(AlbumObject ao, boolean edited, HiddenFaces target) {
        // With no excluded people the EXCLUDED target can hide nothing, so the data file and the
        // side car are not read.
        if (ao == null || ao.getCategory() != Category.image || target == HiddenFaces.EXCLUDED && !hasExcludedPeople()) {
            return Collections.emptyList(); // nothing to find, without reading the file
        }
        List<Rectangle2D> boxes = new ArrayList<>();
        List<Face> faces = storedFaces(ao);
        boolean[] hidden = hidden(ao, faces, target);
        for (int i = 0; i < faces.size(); i++) {
            if (hidden[i]) {
                Face f = faces.get(i);
                boxes.add(new Rectangle2D.Float(f.x(), f.y(), f.w(), f.h()));
            }
        }
        if (readsXmp(ao)) {
            for (XmpFaceRegions.Region r : XmpFaceRegions.read(ao)) {
                // Side car regions of excluded names are hidden for every target, and person
                // regions are hidden too for ALL.
                if (r.hasArea() && (isExcludedName(r.name()) || target == HiddenFaces.ALL && r.isPerson())) {
                    boxes.add(new Rectangle2D.Float(r.x(), r.y(), r.w(), r.h()));
                }
            }
        }
        if (!edited || boxes.isEmpty()) {
            return boxes;
        }
        FilterGeometry geometry = geometry(ao);
        if (geometry == null) {
            // An empty list, because a filter chain that can't be applied yields no edited photo
            // to hide faces in.
            return Collections.emptyList(); // a failed chain produces no photo
        }
        List<Rectangle2D> moved = new ArrayList<>(boxes.size());
        for (Rectangle2D b : boxes) {
            Rectangle2D out = geometry.toOutput((float) b.getX(), (float) b.getY(), (float) b.getWidth(), (float) b.getHeight());
            if (out != null) {
                moved.add(out);
            }
        }
        return moved;
    }

    /** A stamp of the hidden boxes of an image, changing when they change. */
    public String hiddenFacesStamp(AlbumObject ao, HiddenFaces target) {
        List<String> parts = new ArrayList<>();
        for (Rectangle2D b : getHiddenFaces(ao, false, target)) {
            // A fixed locale keeps the decimal point stable across systems. The boxes are sorted,
            // so the same set gives the same stamp in any order.
            parts.add(String.format(Locale.ROOT, "%.3f,%.3f,%.3f,%.3f",
                    b.getX(), b.getY(), b.getWidth(), b.getHeight()));
        }
        Collections.sort(parts);
        return String.join(";", parts);
    }

    /** Which of the given faces are hidden for the target. */
    public boolean[] hiddenFaces(AlbumObject ao, List<Face> faces, HiddenFaces target) {
        boolean[] result = new boolean[faces.size()];
        List<Face> all = ao == null ? Collections.emptyList() : storedFaces(ao);
        boolean[] hidden = hidden(ao, all, target);
        for (int i = 0; i < result.length; i++) {
            int j = indexOf(all, faces.get(i));
            result[i] = j >= 0 && hidden[j];
        }
        return result;
    }

    /** The stored faces of an image, empty when the file has no data. */
    private List<Face> storedFaces(AlbumObject ao) {
        File file = regionFile(ao);
        FaceStore store = file == null ? null : getStore(file.getParentFile());
        List<Face> faces = new ArrayList<>();
        if (store != null) {
            synchronized (store) {
                ImageFaces img = store.get(file.getName());
                if (img != null) {
                    for (Face f : img.faces()) {
                        if (f.isFace()) { // other regions are no faces
                            faces.add(f);
                        }
                    }
                }
            }
        }
        return faces;
    }

    /** If any person is excluded. */
    public synchronized boolean hasExcludedPeople() {
        try {
            return getPeople().people().stream().anyMatch(Person::isExcluded);
        } catch (IOException ex) {
            return false;
        }
    }

    /** Which of the faces are hidden for the target. */
    private synchronized boolean[] hidden(AlbumObject ao, List<Face> faces, HiddenFaces target) {
        boolean[] result = new boolean[faces.size()];
        if (faces.isEmpty()) {
            return result;
        }
        AlbumObject projectRoot = projectRoot(ao);
        float min = minFaceSize(projectRoot);
        List<Face> shown = visible(new ImageFaces(0, 0, faces, true, 0), projectRoot).faces();
        List<Integer> shownAt = new ArrayList<>();
        List<Integer> small = new ArrayList<>();
        for (int i = 0; i < faces.size(); i++) {
            Face f = faces.get(i);
            if (shown.contains(f)) {
                shownAt.add(i);
            } else if (min > 0 && !f.hasUserData() && Math.max(f.w(), f.h()) < min) {
                small.add(i);
            }
        }
        if (target == HiddenFaces.ALL) {
            shownAt.forEach(i -> result[i] = true);
            small.forEach(i -> result[i] = true);
            return result;
        }
        PeopleStore ps;
        try {
            ps = getPeople();
        } catch (IOException ex) {
            System.err.println("Can't tell whose faces to hide: " + ex);
            // When the people can't be read, UNNAMED hides every face rather than showing faces
            // that may have to be hidden.
            if (target == HiddenFaces.UNNAMED) {
                shownAt.forEach(i -> result[i] = true);
                small.forEach(i -> result[i] = true);
            }
            return result;
        }
        List<Face> shownFaces = new ArrayList<>();
        shownAt.forEach(i -> shownFaces.add(faces.get(i)));
        if (ps.people().stream().anyMatch(Person::isExcluded)) {
            List<Face> recognizable = new ArrayList<>(shownFaces.size());
            for (Face f : shownFaces) {
                recognizable.add(isRecognizable(f) ? f : null);
            }
            // The loosest threshold and an unlimited margin, so any likely match of an excluded
            // person counts, not only the best match.
            PeopleStore.Match[] who = assign(ps, recognizable, true, HIDE_THRESHOLD, Float.MAX_VALUE);
            for (int k = 0; k < who.length; k++) {
                result[shownAt.get(k)] = who[k] != null && who[k].person().isExcluded();
            }
            // the small faces are matched each on its own
            for (int i : small) {
                // Small faces are matched each on their own against the top match, without
                // competing with the shown faces for people.
                Face f = faces.get(i);
                Person confirmed = f.personId() == null ? null : ps.get(f.personId());
                List<PeopleStore.Match> m = isRecognizable(f)
                        ? ps.matches(f.embedding(), HIDE_THRESHOLD, f.rejected()) : Collections.emptyList();
                result[i] = confirmed != null ? confirmed.isExcluded()
                        : !m.isEmpty() && m.get(0).person().isExcluded();
            }
        }
        if (target == HiddenFaces.UNNAMED) {
            AlbumBean engine = ao == null ? null : ao.getEngine();
            NameSelection nameSelection = engine != null ? engine.getNamesOfPeople() : NameSelection.CONFIDENT;
            List<FaceLabel> labels = labels(ps, shownFaces, isEnabled(ao), matchThreshold(projectRoot), projectRoot);
            for (int k = 0; k < labels.size(); k++) {
                FaceLabel l = labels.get(k);
                boolean named = !l.isUnknown()
                        && (l.isConfirmed() || nameSelection == NameSelection.CONFIDENT && l.isConfident());
                // With the CONFIDENT selection, confident guesses count as names as well. With any
                // other selection, only confirmed names count.
                result[shownAt.get(k)] |= !named;
            }
            small.forEach(i -> result[i] = true); // too small for any name
        }
        return result;
    }

    /**
     * Waits, for at most the given time, for the analysis of an image, so
     * that the faces to hide are known. Does not wait on the Swing thread.
     */
    public void awaitAnalysis(AlbumObject ao, long timeoutMillis) {
        if (ao == null || SwingUtilities.isEventDispatchThread() || !isEnabled(ao)) {
            return;
        }
        if (frame == null) {
            // Without the window no analysis task loads the models, so they are loaded here, and
            // missing models are known at once, as in the window.
            try {
                awaitAnalyzer(null, () -> { });
            } catch (Exception ex) {
                return; // no models: no analysis to wait for
            }
        }
        try {
            getFacesAsync(ao).get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException ex) {
            System.err.println("Faces of " + ao.getName() + " not analyzed in time to hide excluded people");
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | CancellationException ex) {
            // not analyzed; nothing better to fall back to
        }
    }

    /** The stored face that a recently seen one is, possibly moved since. */
    private Face storedFace(File file, Face face) {
        FaceStore store = getStore(file.getParentFile());
        if (store == null) {
            return face;
        }
        synchronized (store) {
            ImageFaces img = store.get(file.getName());
            int i = img == null ? -1 : indexOf(img.faces(), face);
            return i < 0 ? face : img.faces().get(i);
        }
    }

    /** The index of the same face instance, otherwise of the face overlapping it the most, or -1. */
    private static int indexOf(List<Face> faces, Face face) {
        int best = -1;
        float bestOverlap = SAME_FACE_IOU;
        for (int i = 0; i < faces.size(); i++) {
            Face f = faces.get(i);
            if (f == face) {
                return i; // the instance we have in hands, not just one on the same place
            }
            float overlap = Exemplar.iou(f.x(), f.y(), f.w(), f.h(), face.x(), face.y(), face.w(), face.h());
            if (overlap >= bestOverlap) {
                best = i;
                bestOverlap = overlap;
            }
        }
        return best;
    }

    /** Replaces a face with a changed one, {@code null} if it is not stored. */
    private Face updateFace(File file, Face face, UnaryOperator<Face> change) {
        FaceStore store = getStore(file.getParentFile());
        if (store == null) {
            return null;
        }
        Face updated;
        synchronized (store) {
            ImageFaces img = store.get(file.getName());
            int i = img == null ? -1 : indexOf(img.faces(), face);
            if (i < 0) {
                return null;
            }
            List<Face> faces = new ArrayList<>(img.faces());
            updated = change.apply(faces.get(i));
            faces.set(i, updated);
            store.put(file.getName(), img.withFaces(faces));
        }
        scheduleSave();
        return updated;
    }

    /** Names a face, teaching that person from it; an empty name clears the name. */
    public synchronized void setName(AlbumObject ao, Face face, String name) throws IOException {
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) {
            clearName(ao, face);
            return;
        }
        File file = entryFile(ao);
        if (file == null) {
            return;
        }
        PeopleStore ps = getPeople();
        // A name not known yet creates a new person.
        Person p = ps.findByName(n).orElseGet(() -> ps.addPerson(n));
        Face named = updateFace(file, face, f -> f.withPerson(p.id()));
        if (named == null) {
            return;
        }
        // The change is written to the XMP on the next flush.
        xmpDirty.put(file, ao);
        if (named.hasEmbedding()) { // no print -> nothing to learn from
            ps.learn(p, Exemplar.of(named, file));
        }
        writeUninterrupted(ps::saveIfChanged);
        tagsChanged(TAGS_DELAY_EDIT);
        // keep name completion up to date
        personNames().addAll(Collections.singleton(p.name()));
    }

    /** Withdraws the name of a face, marking it as not being that person. */
    public synchronized void clearName(AlbumObject ao, Face face) throws IOException {
        File file = entryFile(ao);
        FaceLabel current = label(ao, face);
        if (file == null || current.isUnknown()) {
            return;
        }
        Person p = current.person();
        // The face is marked as not being the person now shown, whether that name was confirmed or
        // guessed.
        Face rejected = updateFace(file, face, f -> f.withRejected(p.id()));
        if (rejected == null) {
            return;
        }
        xmpDirty.put(file, ao);
        PeopleStore ps = getPeople();
        if (rejected.hasEmbedding()) {
            ps.learnNot(p, Exemplar.of(rejected, file));
        }
        writeUninterrupted(ps::saveIfChanged);
        tagsChanged(TAGS_DELAY_EDIT);
    }

    /** The names of the people that are not excluded, for name completion. */
    public synchronized WordList personNames() throws IOException {
        // Built on demand from the people that are not excluded, and rebuilt after peopleChanged
        // drops it.
        if (personNames == null) {
            personNames = new WordList();
            List<String> names = new ArrayList<>();
            for (Person p : getPeople().people()) {
                if (!p.isExcluded()) {
                    names.add(p.name());
                }
            }
            personNames.addAll(names);
        }
        return personNames;
    }

    //====================================================================
    //   Deleting everything known of the project
    //====================================================================

    /**
     * Stops the analysis of the project, waits for it to finish, and deletes
     * the face data in the folders of the project - the {@code faces.bin}
     * files - along with what the people learned from them.
     *
     * @return how many files were deleted
     */
    public CompletableFuture<Integer> deleteProjectFaceData() {
        // get the analysis stopped first, otherwise it would be writing data again
        CompletableFuture<AlbumObject> stopped = new CompletableFuture<>();
        onEDT(() -> {
            AlbumObject r = root;
            FaceSpiderTask t = task;
            stop();
            if (t == null) {
                stopped.complete(r);
            } else {
                // The deletion waits until the stopped task has finished, or it could write the
                // data again.
                t.getResult().whenComplete((res, ex) -> stopped.complete(r));
            }
        });
        // Runs on the common pool, off the Swing thread, since deleting touches the disk.
        return stopped.thenApplyAsync(r -> {
            int count = r == null ? 0 : deleteFiles(projectDirs(r));
            fireStateChanged();
            return count;
        });
    }

    /** The folders holding the images of a project, where face data may be stored. */
    private static Set<File> projectDirs(AlbumObject projectRoot) {
        Set<File> dirs = new LinkedHashSet<>();
        // Views and internal links are skipped, so folders are visited as they are on disk.
        List<AlbumObject> folders = TreeCollection.of(projectRoot)
                .filter(f -> !f.isView() && !f.isInternalLink())
                .stream().filter(AlbumObject::isFolder).collect(Collectors.toCollection(ArrayList::new));
        // The tree holds what is below the root, so the root's own images are added.
        folders.add(0, projectRoot);
        for (AlbumObject folder : folders) {
            for (AlbumObject ao : folder.getChildren()) {
                if (!ao.isFolder() && ao.getCategory() == Category.image) {
                    File f = entryFile(ao);
                    if (f != null && f.getParentFile() != null) {
                        dirs.add(f.getParentFile().getAbsoluteFile());
                    }
                }
            }
        }
        return dirs;
    }

    /**
     * Deletes the face data of the given folders.
     *
     * @return how many files were deleted
     */
    private int deleteFiles(Set<File> dirs) {
        // work may have been queued meanwhile
        synchronized (priority) {
            // Cleared first, so no queued work recreates the data of the folders being deleted.
            priority.clear();
        }
        failWaiting(new CancellationException("Face data deleted"));
        failBoxJobs(new CancellationException("Face data deleted"));
        // the stores are dropped without being saved
        synchronized (stores) {
            for (File dir : dirs) {
                stores.remove(dir);
            }
        }
        // dropped without being written
        xmpDirty.keySet().removeIf(f -> dirs.contains(f.getAbsoluteFile().getParentFile()));
        // photos that failed once may work now
        failedFiles.removeIf(f -> dirs.contains(f.getAbsoluteFile().getParentFile()));
        int count = 0;
        synchronized (registryLock) {
            Set<String> reg = registry();
            boolean changed = false;
            for (File dir : dirs) {
                try {
                    if (Files.deleteIfExists(facesFile(dir).toPath())) {
                        count++;
                    }
                } catch (IOException ex) {
                    System.err.println("Could not delete face data in " + dir + ": " + ex);
                }
                // The folder leaves the registry even when its file could not be deleted.
                changed |= reg.remove(dir.getPath());
            }
            if (changed) {
                writeRegistry(reg);
            }
        }
        forgetFaces(dirs);
        // Folders that could not be written before may be writable now.
        unwritableDirs.removeAll(dirs); // may have been made writable meanwhile
        // hide the tags that the deleted faces were providing, right away
        tagsChanged(TAGS_DELAY_EDIT);
        return count;
    }

    /**
     * Removes what the people learned from the faces in the given folders,
     * and the people that are left with no faces at all.
     */
    private synchronized void forgetFaces(Set<File> dirs) {
        Set<String> paths = new HashSet<>();
        for (File dir : dirs) {
            paths.add(dir.getPath());
        }
        PeopleStore ps;
        try {
            ps = getPeople();
        } catch (IOException ex) {
            System.err.println("Could not update people: " + ex);
            return;
        }
        synchronized (ps) {
            for (Person p : new ArrayList<>(ps.people())) {
                // A person who never had positive exemplars is not removed, even when all their
                // negatives are deleted.
                boolean hadPositives = !p.positives().isEmpty();
                for (Exemplar e : new ArrayList<>(p.positives())) {
                    if (paths.contains(e.sourceFolder())) {
                        ps.removeExemplar(p, e);
                    }
                }
                for (Exemplar e : new ArrayList<>(p.negatives())) {
                    if (paths.contains(e.sourceFolder())) {
                        ps.removeExemplar(p, e);
                    }
                }
                // a person known only from these folders goes too
                if (hadPositives && p.positives().isEmpty()) {
                    ps.removePerson(p);
                }
            }
        }
        personNames = null;
        try {
            savePeople();
        } catch (IOException ex) {
            System.err.println("Could not save people: " + ex);
        }
    }

}
