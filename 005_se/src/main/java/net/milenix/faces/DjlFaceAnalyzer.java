package net.milenix.faces;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import ai.djl.engine.Engine;
import ai.djl.inference.Predictor;
import ai.djl.modality.cv.Image;
import ai.djl.modality.cv.ImageFactory;
import ai.djl.modality.cv.output.DetectedObjects;
import ai.djl.modality.cv.output.Rectangle;
import ai.djl.repository.zoo.Criteria;
import ai.djl.repository.zoo.ZooModel;
import ai.djl.translate.Translator;

import se.dradedex.milenix.MiniConfig;

/**
 * The face engine on DJL: RetinaFace finds the faces and FaceNet computes their prints. Both are
 * TorchScript models, {@code retinaface.pt} and {@code face_feature.pt}, read from the folder
 * {@value #MODEL_FOLDER} of the configuration folder; nothing is downloaded. Every worker gets a
 * predictor pair of its own, as DJL predictors are not thread safe.
 */
final class DjlFaceAnalyzer implements FaceAnalyzer {

    /** The folder of the models in the configuration folder. */
    static final String MODEL_FOLDER = "face-models";

    private static final String ENGINE = "PyTorch";
    private static final String DETECTOR = "retinaface";
    private static final String EMBEDDER = "face_feature";
    private static final String MODEL_ID = DETECTOR + "+" + EMBEDDER + "/1";
    private static final int VECTOR_DIM = 512;

    private final ZooModel<Image, DetectedObjects> detector;
    private final ZooModel<Image, float[]> embedder;
    private final List<Predictors> all = new ArrayList<>();
    private final BlockingQueue<Predictors> idle;

    /** The detection and the print times of the last analysis of each thread. */
    private final ThreadLocal<long[]> nanos = ThreadLocal.withInitial(() -> new long[2]);

    /** The predictors of one worker. */
    private static final class Predictors {
        final Predictor<Image, DetectedObjects> detect;
        final Predictor<Image, float[]> embed;

        Predictors(Predictor<Image, DetectedObjects> detect, Predictor<Image, float[]> embed) {
            this.detect = detect;
            this.embed = embed;
        }
    }

    /**
     * Loads the engine and the models.
     *
     * @param monitor follows the load, and may cancel it at its checkpoints
     * @param workers how many threads analyze at the same time
     * @throws IOException when the engine or a model is missing or can't be loaded
     */
    DjlFaceAnalyzer(LoadMonitor monitor, int workers) throws Exception {
        File dir = new File(MiniConfig.getMiniConfig().configDir, MODEL_FOLDER);
        for (String name : new String[] { DETECTOR, EMBEDDER }) {
            if (!new File(dir, name + ".pt").isFile()) {
                throw new FileNotFoundException("The face model " + name + ".pt is missing in " + dir);
            }
        }
        // The engine must not fetch its native libraries from the network.
        if (System.getProperty("ai.djl.offline") == null) {
            System.setProperty("ai.djl.offline", "true");
        }
        monitor.checkpoint();
        monitor.progress(LoadPhase.STARTING_ENGINE, ENGINE, 0, 1);
        if (!Engine.hasEngine(ENGINE)) {
            throw new IOException("The " + ENGINE + " engine of DJL is not installed");
        }
        Engine.getEngine(ENGINE);
        monitor.checkpoint();
        monitor.progress(LoadPhase.LOADING_MODEL, DETECTOR, 0, 2);
        detector = load(dir, DETECTOR, DetectedObjects.class, new RetinaFaceTranslator());
        try {
            monitor.checkpoint();
            monitor.progress(LoadPhase.LOADING_MODEL, EMBEDDER, 1, 2);
            embedder = load(dir, EMBEDDER, float[].class, new FaceNetTranslator());
        } catch (Exception | Error ex) {
            detector.close();
            throw ex;
        }
        int n = Math.max(1, workers);
        idle = new ArrayBlockingQueue<>(n);
        for (int i = 0; i < n; i++) {
            Predictors p = new Predictors(detector.newPredictor(), embedder.newPredictor());
            all.add(p);
            idle.add(p);
        }
        monitor.progress(LoadPhase.LOADING_MODEL, EMBEDDER, 2, 2);
    }

    private static <O> ZooModel<Image, O> load(File dir, String name, Class<O> type, Translator<Image, O> translator)
            throws Exception {
        Criteria<Image, O> criteria = Criteria.builder()
                .setTypes(Image.class, type)
                .optEngine(ENGINE)
                .optModelPath(dir.toPath())
                .optModelName(name)
                .optTranslator(translator)
                .build();
        return criteria.loadModel();
    }

    @Override
    public String modelId() {
        return MODEL_ID;
    }

    @Override
    public int vectorDim() {
        return VECTOR_DIM;
    }

    @Override
    public List<Face> analyze(BufferedImage image) throws Exception {
        Predictors p = idle.take();
        try {
            long t0 = System.nanoTime();
            DetectedObjects found = p.detect.predict(ImageFactory.getInstance().fromImage(rgb(image)));
            long t1 = System.nanoTime();
            List<Face> faces = new ArrayList<>();
            for (DetectedObjects.DetectedObject d : found.<DetectedObjects.DetectedObject>items()) {
                Rectangle r = d.getBoundingBox().getBounds();
                // The boxes are shares of the image; those reaching past its edges are cut there.
                float x = clamp(r.getX());
                float y = clamp(r.getY());
                float w = clamp(r.getX() + r.getWidth()) - x;
                float h = clamp(r.getY() + r.getHeight()) - y;
                if (w <= 0 || h <= 0) {
                    continue;
                }
                faces.add(new Face(x, y, w, h, (float) d.getProbability(), embed(p, image, x, y, w, h)));
            }
            long[] times = nanos.get();
            times[0] = t1 - t0;
            times[1] = System.nanoTime() - t1;
            return faces;
        } finally {
            idle.put(p);
        }
    }

    @Override
    public float[] embed(BufferedImage image, float x, float y, float w, float h) throws Exception {
        Predictors p = idle.take();
        try {
            return embed(p, image, x, y, w, h);
        } finally {
            idle.put(p);
        }
    }

    private static float[] embed(Predictors p, BufferedImage image, float x, float y, float w, float h) throws Exception {
        int iw = image.getWidth();
        int ih = image.getHeight();
        int left = Math.max(0, Math.min(iw - 1, Math.round(x * iw)));
        int top = Math.max(0, Math.min(ih - 1, Math.round(y * ih)));
        int width = Math.max(1, Math.min(iw - left, Math.round(w * iw)));
        int height = Math.max(1, Math.min(ih - top, Math.round(h * ih)));
        BufferedImage crop = rgb(image.getSubimage(left, top, width, height));
        return p.embed.predict(ImageFactory.getInstance().fromImage(crop));
    }

    /** An RGB copy of the pixels, unless the image is one already. */
    private static BufferedImage rgb(BufferedImage image) {
        if (image.getType() == BufferedImage.TYPE_INT_RGB && image.getRaster().getParent() == null) {
            return image;
        }
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }

    private static float clamp(double v) {
        return (float) Math.max(0, Math.min(1, v));
    }

    /** Nanoseconds the face finding of the last analysis on this thread took. */
    long lastDetectNanos() {
        return nanos.get()[0];
    }

    /** Nanoseconds the prints of the last analysis on this thread took. */
    long lastEmbedNanos() {
        return nanos.get()[1];
    }

    @Override
    public void close() {
        for (Predictors p : all) {
            p.detect.close();
            p.embed.close();
        }
        embedder.close();
        detector.close();
    }
}
