/*
 * Turns an image into the tensor a RetinaFace-style detector expects, then turns the detector's
 * box and score outputs back into face rectangles. processInput scales the image, stores the
 * scaled width and height as context attachments, and builds a mean-subtracted BGR channel-first
 * float tensor. processOutput reads those attachments to rebuild the anchor priors, so both must
 * run on the same context, input first. Boxes are decoded against the priors, filtered by score
 * and thinned by non-maximum suppression, giving rectangles normalised to the scaled image.
 */
package net.milenix.faces;

import ai.djl.modality.cv.Image;
import ai.djl.modality.cv.output.BoundingBox;
import ai.djl.modality.cv.output.DetectedObjects;
import ai.djl.modality.cv.output.Rectangle;
import ai.djl.ndarray.NDArray;
import ai.djl.ndarray.NDList;
import ai.djl.ndarray.types.DataType;
import ai.djl.ndarray.types.Shape;
import ai.djl.translate.Batchifier;
import ai.djl.translate.Translator;
import ai.djl.translate.TranslatorContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Translator for RetinaFace: BGR input with the Caffe mean subtracted (no /255,
 *  no std); output decoded from anchor priors at three strides, then
 *  non-maximum suppression. */
final class RetinaFaceTranslator implements Translator<Image, DetectedObjects> {

    /**
     * Candidates whose face probability is below this are dropped before suppression.
     */
    private static final float CONF_THRESH = 0.85f;
    /**
     * A lower-scoring box is dropped when its IoU with an already kept box is above this.
     */
    private static final float NMS_THRESH = 0.45f;
    /**
     * CENTER_VAR scales the centre offsets by the prior's size; SIZE_VAR scales the log-size
     * offsets before exp.
     */
    private static final float CENTER_VAR = 0.1f;
    private static final float SIZE_VAR = 0.2f;
    /**
     * STRIDES[k] pairs with MIN_SIZES[k], so each feature cell gets two priors per stride.
     */
    private static final int[] STRIDES = {8, 16, 32};
    private static final float[][] MIN_SIZES = {{16, 32}, {64, 128}, {256, 512}};

    /** Longest edge, in pixels, that images are scaled down to before detection. */
    static final int MAX_DETECTION_DIMENSION = 768;

    @Override public Batchifier getBatchifier() { return Batchifier.STACK; }

    @Override
    public NDList processInput(TranslatorContext ctx, Image image) {
        // The attachments hold the scaled size, which is the grid the network sees and the one the
        // priors must be built on.
        image = scaleToFit(image, MAX_DETECTION_DIMENSION);
        ctx.setAttachment("width", image.getWidth());
        ctx.setAttachment("height", image.getHeight());
        NDArray array = image.toNDArray(ctx.getNDManager(), Image.Flag.COLOR);
        array = array.toType(DataType.FLOAT32, false);
        array = array.transpose(2, 0, 1); // HWC -> CHW
        // After the transpose the channels are axis 0, so flipping it reverses RGB to BGR.
        array = array.flip(0);            // RGB -> BGR
        // Shape (3,1,1) broadcasts each channel's mean over every pixel.
        NDArray mean = ctx.getNDManager()
                .create(new float[] {104f, 117f, 123f}, new Shape(3, 1, 1));
        return new NDList(array.sub(mean));
    }

    private static Image scaleToFit(Image image, int maxDimension) {
        int width = image.getWidth();
        int height = image.getHeight();
        int longEdge = Math.max(width, height);
        // Example: 1536x1024 gives scale 0.5 and becomes 768x512; 700x500 is returned unchanged.
        // Math.max(1, ...) keeps a very thin image at least one pixel wide.
        if (longEdge <= maxDimension) return image;
        double scale = maxDimension / (double) longEdge;
        return image.resize(Math.max(1, (int) Math.round(width * scale)),
                Math.max(1, (int) Math.round(height * scale)), false);
    }

    @Override
    public DetectedObjects processOutput(TranslatorContext ctx, NDList list) {
        int width = (Integer) ctx.getAttachment("width");
        int height = (Integer) ctx.getAttachment("height");
        // Both arrays are flat, so candidate i's values start at i*4 in boxes and priors and at
        // i*2 in scores.
        float[] boxes = list.get(0).toFloatArray(); // [1, N, 4]
        float[] scores = list.get(1).toFloatArray(); // [1, N, 2]
        int n = scores.length / 2;
        float[] priors = generatePriors(width, height);

        List<float[]> candBoxes = new ArrayList<>();
        List<Float> candScores = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Index 1 is the face class; index 0 is background.
            float faceScore = scores[i * 2 + 1];
            if (faceScore < CONF_THRESH) continue;
            float pCx = priors[i * 4], pCy = priors[i * 4 + 1];
            float pW = priors[i * 4 + 2], pH = priors[i * 4 + 3];
            // Example: prior width 0.05 and offset 1.0 move the centre by 1.0*0.1*0.05 = 0.005; a
            // size offset of 1.0 multiplies the width by exp(0.2), about 1.22.
            float cx = boxes[i * 4] * CENTER_VAR * pW + pCx;
            float cy = boxes[i * 4 + 1] * CENTER_VAR * pH + pCy;
            float w = (float) (pW * Math.exp(boxes[i * 4 + 2] * SIZE_VAR));
            float h = (float) (pH * Math.exp(boxes[i * 4 + 3] * SIZE_VAR));
            candBoxes.add(new float[] {cx, cy, w, h});
            candScores.add(faceScore);
        }

        if (candBoxes.isEmpty()) {
            return new DetectedObjects(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        }

        List<String> classNames = new ArrayList<>();
        List<Double> probs = new ArrayList<>();
        List<BoundingBox> bounds = new ArrayList<>();
        for (int idx : nms(candBoxes, candScores)) {
            float[] b = candBoxes.get(idx);
            classNames.add("Face");
            probs.add((double) candScores.get(idx));
            // Converts centre, width and height into a top-left corner plus size.
            bounds.add(new Rectangle(b[0] - b[2] / 2, b[1] - b[3] / 2, b[2], b[3]));
        }
        return new DetectedObjects(classNames, probs, bounds);
    }

    private static float[] generatePriors(int width, int height) {
        int count = 0;
        for (int k = 0; k < STRIDES.length; k++) {
            // Example for 768x512: stride 8 gives 96*64*2 = 12288 priors, stride 16 gives 3072 and
            // stride 32 gives 768, 16128 in all. The ceil adds a cell for a partial edge.
            count += (int) Math.ceil(width / (double) STRIDES[k])
                    * (int) Math.ceil(height / (double) STRIDES[k]) * MIN_SIZES[k].length;
        }
        float[] priors = new float[count * 4];
        int p = 0;
        for (int k = 0; k < STRIDES.length; k++) {
            int stride = STRIDES[k];
            int featureW = (int) Math.ceil(width / (double) stride);
            int featureH = (int) Math.ceil(height / (double) stride);
            for (int i = 0; i < featureH; i++) {
                for (int j = 0; j < featureW; j++) {
                    // Priors are written stride by stride, then row, column and size, which is the
                    // order the decoding loop indexes them in.
                    float cx = (float) ((j + 0.5) * stride / width);
                    float cy = (float) ((i + 0.5) * stride / height);
                    for (float size : MIN_SIZES[k]) {
                        priors[p++] = cx;
                        priors[p++] = cy;
                        priors[p++] = size / width;
                        priors[p++] = size / height;
                    }
                }
            }
        }
        return priors;
    }

    private static int[] nms(List<float[]> boxes, List<Float> scores) {
        Integer[] order = new Integer[boxes.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Indices are sorted by descending score, so each box is kept or suppressed only by
        // higher-scoring boxes.
        Arrays.sort(order, (a, b) -> Float.compare(scores.get(b), scores.get(a)));
        boolean[] suppressed = new boolean[boxes.size()];
        List<Integer> kept = new ArrayList<>();
        for (int idx = 0; idx < order.length; idx++) {
            int i = order[idx];
            if (suppressed[i]) continue;
            kept.add(i);
            for (int jdx = idx + 1; jdx < order.length; jdx++) {
                int j = order[jdx];
                if (suppressed[j]) continue;
                // Greedy: a suppressed box cannot suppress others, but a kept box suppresses every
                // later overlapping one.
                if (iou(boxes.get(i), boxes.get(j)) > NMS_THRESH) suppressed[j] = true;
            }
        }
        return kept.stream().mapToInt(Integer::intValue).toArray();
    }

    private static float iou(float[] a, float[] b) {
        float interW = Math.max(0, Math.min(a[0] + a[2] / 2, b[0] + b[2] / 2)
                - Math.max(a[0] - a[2] / 2, b[0] - b[2] / 2));
        float interH = Math.max(0, Math.min(a[1] + a[3] / 2, b[1] + b[3] / 2)
                - Math.max(a[1] - a[3] / 2, b[1] - b[3] / 2));
        float inter = interW * interH;
        float union = a[2] * a[3] + b[2] * b[3] - inter;
        // Returns 0 for zero-area boxes rather than dividing by zero.
        return union <= 0 ? 0 : inter / union;
    }
}
