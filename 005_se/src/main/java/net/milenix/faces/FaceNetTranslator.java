package net.milenix.faces;

import ai.djl.modality.cv.Image;
import ai.djl.modality.cv.util.NDImageUtils;
import ai.djl.ndarray.NDArray;
import ai.djl.ndarray.NDList;
import ai.djl.ndarray.types.DataType;
import ai.djl.translate.Translator;
import ai.djl.translate.TranslatorContext;

/**
 * DJL translator for a FaceNet embedding model.
 *
 * <p>Input 160x160 color image, normalized with {@code (pixel - 127.5) / 128}, CHW float layout.
 * Output is the raw embedding.
 */
final class FaceNetTranslator implements Translator<Image, float[]> {

  static final int INPUT_SIZE = 160;

  @Override
  public NDList processInput(TranslatorContext ctx, Image input) {
    NDArray array = input.toNDArray(ctx.getNDManager(), Image.Flag.COLOR);
    array = NDImageUtils.resize(array, INPUT_SIZE, INPUT_SIZE);
    // Convert to float before the arithmetic, so the fractional offset is not lost.
    array = array.toType(DataType.FLOAT32, false);
    array = array.transpose(2, 0, 1);  // HWC -> CHW
    // (pixel - 127.5) / 128
    array = array.sub(127.5f).div(128f);
    return new NDList(array);
  }

  @Override
  public float[] processOutput(TranslatorContext ctx, NDList list) {
    // The output is not normalized here. Face and Exemplar turn it into a unit vector.
    return list.get(0).toFloatArray();
  }
}
