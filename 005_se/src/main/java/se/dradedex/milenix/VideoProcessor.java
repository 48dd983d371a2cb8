package se.dradedex.milenix;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.milenix.util.Parameters;

import se.dradedex.util.DigestUtil;
import se.dradedex.util.IO;
import se.dradedex.util.Orientation;

/**
 * Makes the videos of an album. This processor is used when video support is turned off: it
 * supports no format, so videos are treated as any other file. FfmpegVideoProcessor does the
 * work when video support is on.
 */
public class VideoProcessor {

    /**
     * Told how far the processing of a video has come.
     */
    public interface ProgressMonitor {

        void progress(long currentMillis, long durationMillis);
    }

    /**
     * What a video file tells of itself. The size is as stored, before orientation.
     */
    public static class VideoInfo {

        public Orientation orientation = Orientation.normal;
        public TimeCode duration;
        public Double fps;
        public Dimension dim;
    }

    private static volatile boolean enabled = true;

    protected final AlbumBean engine;
    protected Parameters videoParameters;
    protected int videoQuality = 75;
    protected VideoResolution videoResolution = VideoResolution.p720;
    protected ProgressMonitor progressMonitor;
    protected boolean allowPrompting;
    protected volatile boolean aborted;

    protected VideoProcessor(AlbumBean engine) {
        this.engine = engine;
    }

    /**
     * The processor that fits the video support setting.
     */
    public static VideoProcessor createInstance(AlbumBean engine) {
        return Config.getConfig().isVideoSupported() ? new FfmpegVideoProcessor(engine) : new VideoProcessor(engine);
    }

    /**
     * Turns video processing on or off for all processors, e.g. off for the rest of a make once
     * the video tool has been found missing.
     */
    public static void setEnabled(boolean enabled) {
        VideoProcessor.enabled = enabled;
    }

    private static boolean isEnabled() {
        return enabled;
    }

    public boolean isFormatSupported(File file) {
        return false;
    }

    /**
     * The video file made from a source video, in the slides folder of the output folder.
     */
    public File getOutputVideoFile(File source, File outputDir) {
        return new File(new File(outputDir, engine.getSlideDirectory()), IO.baseName(source.getName()) + ".mp4");
    }

    /**
     * Where earlier versions put the video made from a source video, in the output folder itself.
     */
    public File getOldOutputVideoFile(File source, File outputDir) {
        return new File(outputDir, IO.baseName(source.getName()) + ".mp4");
    }

    /**
     * Makes the video of a source video in the output folder.
     *
     * @param clipStart where to start, or null for the beginning
     * @param clipLength how long to make it, or null for all of it
     */
    public void processVideo(File source, Orientation orientation, TimeCode clipStart, TimeCode clipLength, File outputDir)
            throws IOException {
        throw new IOException(Msg.get("engine.videoNotSupported", source.getName()));
    }

    /**
     * Writes a still of the video as a JPEG image and tells what the video is.
     *
     * @param position where to take the still, or null for a second or so into the video
     */
    public VideoInfo createThumbnailFile(File source, File thumbnailFile, TimeCode position) throws IOException {
        throw new IOException(Msg.get("engine.videoNotSupported", source.getName()));
    }

    /**
     * Extra encoder parameters, or null for none.
     */
    public Parameters getVideoParameters() {
        return videoParameters;
    }

    public void setVideoParameters(Parameters videoParameters) {
        this.videoParameters = videoParameters;
    }

    /**
     * Quality in percent.
     */
    public int getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(int videoQuality) {
        this.videoQuality = videoQuality;
    }

    public VideoResolution getVideoResolution() {
        return videoResolution;
    }

    public void setVideoResolution(VideoResolution videoResolution) {
        this.videoResolution = videoResolution;
    }

    /**
     * Changes when a setting that affects the made videos changes.
     */
    public String getVideoSettingsHash() {
        return DigestUtil.md5(getClass().getSimpleName() + ":" + videoQuality + ":" + videoResolution + ":" + videoParameters);
    }

    public void setProgressMonitor(ProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    /**
     * Lets the processor ask the user, in the main window, what to do when videos can't be made.
     */
    public void setAllowPrompting(boolean allowPrompting) {
        this.allowPrompting = allowPrompting;
    }

    /**
     * Stops the video being made.
     */
    public void abortProcessing() {
        aborted = true;
    }

    public void resetAbortedState() {
        aborted = false;
    }

    /**
     * Makes videos with the ffmpeg and ffprobe programs, found on the path.
     */
    public static class FfmpegVideoProcessor extends VideoProcessor {

        private static final Set<String> VIDEO_EXTENSIONS = new HashSet<>(Arrays.asList(
                "mp4", "m4v", "mov", "avi", "mkv", "webm", "mpg", "mpeg", "mts", "m2ts", "3gp", "wmv", "flv", "ogv"));
        private static final Pattern TIME = Pattern.compile("(?:Duration: |time=)(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

        private static boolean missingToolTold;
        private volatile Process process;

        protected FfmpegVideoProcessor(AlbumBean engine) {
            super(engine);
        }

        @Override
        public boolean isFormatSupported(File file) {
            String ext = IO.extensionOf(file).toLowerCase(Locale.ROOT);
            if (ext.isEmpty()) {
                return false;
            }
            if (VIDEO_EXTENSIONS.contains(ext)) {
                return true;
            }
            for (String extra : Config.getConfig().getSupportedVideoFormats().toLowerCase(Locale.ROOT).split("[,\\s]+")) {
                if (extra.replace(".", "").equals(ext)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void processVideo(File source, Orientation orientation, TimeCode clipStart, TimeCode clipLength, File outputDir)
                throws IOException {
            if (!isEnabled()) {
                throw new IOException(Msg.get("engine.videoNotSupported", source.getName()));
            }
            File output = getOutputVideoFile(source, outputDir);
            Files.createDirectories(output.getParentFile().toPath());
            File temp = new File(output.getParentFile(), "." + output.getName() + ".part.mp4");
            List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin"));
            if (clipStart != null) {
                cmd.addAll(Arrays.asList("-ss", clipStart.toString()));
            }
            cmd.addAll(Arrays.asList("-i", source.getAbsolutePath()));
            if (clipLength != null) {
                cmd.addAll(Arrays.asList("-t", clipLength.toString()));
            }
            if (videoResolution == VideoResolution.noProcessing) {
                cmd.addAll(Arrays.asList("-c", "copy"));
            } else {
                // ffmpeg turns the video by the rotation stored in it; the rest of the turn is
                // done here
                List<String> filters = orientationFilters(orientation, probe(source).orientation);
                if (videoResolution != VideoResolution.original) {
                    // Shrinks to fit the frame, never enlarges
                    filters.add("scale=w='min(" + videoResolution.getWidth() + ",iw)':h='min(" + videoResolution.getHeight()
                            + ",ih)':force_original_aspect_ratio=decrease:force_divisible_by=2");
                } else {
                    filters.add("scale=trunc(iw/2)*2:trunc(ih/2)*2");
                }
                int crf = Math.round(40 - Math.max(0, Math.min(100, videoQuality)) * 0.22f);
                cmd.addAll(Arrays.asList("-vf", String.join(",", filters), "-c:v", "libx264", "-preset", "medium",
                        "-crf", String.valueOf(crf), "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "128k",
                        "-movflags", "+faststart"));
            }
            if (videoParameters != null) {
                cmd.addAll(videoParameters);
            }
            cmd.addAll(Arrays.asList("-f", "mp4", temp.getAbsolutePath()));
            try {
                run(cmd, true);
                Files.move(temp.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                temp.delete();
            }
        }

        /**
         * The ffmpeg filters that turn frames already turned by the stored rotation upright.
         */
        private static List<String> orientationFilters(Orientation orientation, Orientation stored) {
            List<String> filters = new ArrayList<>();
            if (orientation != null) {
                switch (Math.floorMod(orientation.getAngle() - stored.getAngle(), 360)) {
                    case 90:
                        filters.add("transpose=2");
                        break;
                    case 180:
                        filters.add("hflip,vflip");
                        break;
                    case 270:
                        filters.add("transpose=1");
                        break;
                    default:
                        break;
                }
                if (orientation.isFlipped()) {
                    filters.add("hflip");
                }
            }
            return filters;
        }

        @Override
        public VideoInfo createThumbnailFile(File source, File thumbnailFile, TimeCode position) throws IOException {
            VideoInfo info = probe(source);
            if (position == null) {
                long millis = info.duration != null ? Math.min(1000, info.duration.asMillis() / 10) : 0;
                position = TimeCode.fromMillis(millis);
            }
            Files.createDirectories(thumbnailFile.getAbsoluteFile().getParentFile().toPath());
            run(Arrays.asList("ffmpeg", "-y", "-nostdin", "-noautorotate", "-ss", position.toString(), "-i",
                    source.getAbsolutePath(), "-frames:v", "1", "-q:v", "3", "-f", "image2", "-c:v", "mjpeg",
                    thumbnailFile.getAbsolutePath()), false);
            return info;
        }

        /**
         * Reads size, frame rate, duration and rotation of a video with ffprobe.
         */
        private VideoInfo probe(File source) throws IOException {
            Map<String, String> values = new HashMap<>();
            for (String line : run(Arrays.asList("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                    "stream=width,height,r_frame_rate:stream_tags=rotate:stream_side_data=rotation:format=duration",
                    "-of", "default=noprint_wrappers=1", source.getAbsolutePath()), false)) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    values.putIfAbsent(line.substring(0, eq), line.substring(eq + 1).trim());
                }
            }
            VideoInfo info = new VideoInfo();
            try {
                if (values.containsKey("width") && values.containsKey("height")) {
                    info.dim = new Dimension(Integer.parseInt(values.get("width")), Integer.parseInt(values.get("height")));
                }
                String rate = values.get("r_frame_rate");
                if (rate != null && rate.contains("/") && !rate.endsWith("/0")) {
                    String[] parts = rate.split("/");
                    info.fps = Double.parseDouble(parts[0]) / Double.parseDouble(parts[1]);
                }
                String duration = values.get("duration");
                if (duration != null && !duration.equals("N/A")) {
                    info.duration = TimeCode.fromMillis(Math.round(Double.parseDouble(duration) * 1000));
                }
                // The display rotation: the older tag turns clockwise, the side data counter-clockwise
                int clockwise = 0;
                if (values.containsKey("TAG:rotate")) {
                    clockwise = Integer.parseInt(values.get("TAG:rotate"));
                } else if (values.containsKey("rotation")) {
                    clockwise = -(int) Math.round(Double.parseDouble(values.get("rotation")));
                }
                int angle = Math.floorMod(-clockwise, 360);
                for (Orientation o : Orientation.values()) {
                    if (o.getAngle() == angle && !o.isFlipped()) {
                        info.orientation = o;
                    }
                }
            } catch (NumberFormatException ex) {
                throw new IOException("Can't read video information of " + source + ": " + values, ex);
            }
            return info;
        }

        /**
         * Runs a tool and returns its standard output. ffmpeg's progress, written to its error
         * output, goes to the progress monitor when asked for.
         */
        private List<String> run(List<String> cmd, boolean monitor) throws IOException {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.redirectErrorStream(false);
            Process p;
            try {
                p = pb.start();
            } catch (IOException ex) {
                toolMissing(cmd.get(0));
                throw new IOException(Msg.get("engine.videoToolMissing", cmd.get(0)), ex);
            }
            process = p;
            StringBuilder errors = new StringBuilder();
            Thread errorReader = new Thread(() -> {
                long duration = 0;
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = readProgressLine(r)) != null) {
                        Matcher m = TIME.matcher(line);
                        while (m.find()) {
                            long millis = Math.round((Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                                    + Double.parseDouble(m.group(3))) * 1000);
                            if (m.group().startsWith("Duration")) {
                                duration = millis;
                            } else if (monitor && progressMonitor != null && !aborted) {
                                try {
                                    progressMonitor.progress(millis, duration);
                                } catch (RuntimeException ex) {
                                    // The monitor asks to stop, e.g. by throwing OperationAbortedException
                                    abortProcessing();
                                }
                            }
                        }
                        if (errors.length() < 4000) {
                            errors.append(line).append('\n');
                        }
                    }
                } catch (IOException ex) {
                    // The process ended
                }
            }, "ffmpeg output");
            errorReader.start();
            List<String> output = new ArrayList<>();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    output.add(line);
                }
            }
            try {
                int exit = p.waitFor();
                errorReader.join();
                if (aborted) {
                    throw new OperationAbortedException();
                }
                if (exit != 0) {
                    throw new IOException(cmd.get(0) + " failed (" + exit + "): " + errors);
                }
            } catch (InterruptedException ex) {
                p.destroy();
                Thread.currentThread().interrupt();
                throw new OperationAbortedException();
            } finally {
                process = null;
            }
            return output;
        }

        /**
         * ffmpeg ends its progress lines with a carriage return only.
         */
        private static String readProgressLine(BufferedReader r) throws IOException {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = r.read()) != -1 && c != '\r' && c != '\n') {
                line.append((char) c);
            }
            return c == -1 && line.length() == 0 ? null : line.toString();
        }

        /**
         * Without the tool no video can be made: video processing is turned off for the rest of
         * the make and, when prompting is allowed, the user is told once.
         */
        private void toolMissing(String tool) {
            setEnabled(false);
            if (allowPrompting && !missingToolTold && MileNixContext.getInstance().getFrame() != null) {
                missingToolTold = true;
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(MileNixContext.getInstance().getFrame(),
                        Msg.get("engine.videoToolMissing", tool), Msg.get("ui.video"), JOptionPane.WARNING_MESSAGE));
            }
        }

        @Override
        public void abortProcessing() {
            super.abortProcessing();
            Process p = process;
            if (p != null) {
                p.destroy();
            }
        }
    }
}
