package net.milenix.faces;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * One complete face engine: finds faces on an image and computes their identity print.
 */
public interface FaceAnalyzer extends AutoCloseable {

  /**
   * A stable identifier of what this engine computes with.
   */
  String modelId();

  /** Print size in floats. */
  int vectorDim();

  /**
   * Find all faces on the image.
   *
   * @param image decoded image
   * @return the faces found
   */
  List<Face> analyze(BufferedImage image) throws Exception;

  /**
   * Compute a print for one face rectangle.
   *
   * @return the print
   */
  float[] embed(BufferedImage image, float x, float y, float w, float h) throws Exception;

  /** Release the engine's resources; the engine must not be used afterwards. */
  @Override
  void close();

  /**
   * Progress reporting for engine loads.
   */
  interface LoadMonitor {

    /**
     * @param done amount done in the current phase
     * @param total total amount of the current phase
     */
    void progress(LoadPhase phase, String detail, long done, long total);

    /**
     * Poll point during a load; the caller may throw here to cancel it.
     */
    void checkpoint();
  }

  /** Phases a {@link LoadMonitor} reports. */
  enum LoadPhase {
    /**
     * done and total in a progress call refer to the named phase, so the count starts anew for
     * each phase.
     */
    STARTING_ENGINE, DOWNLOADING_ENGINE, DOWNLOADING_MODEL, LOADING_MODEL
  }
}
