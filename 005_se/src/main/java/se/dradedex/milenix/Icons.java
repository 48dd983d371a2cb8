package se.dradedex.milenix;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.dradedex.component.DeferredJSVGIcon;

/**
 * The program's icons, read by name from the res and res/icons folders of the program folder:
 * "play-30" is play-30.png there, "16x16/copy.svg" is drawn from 16x16/copy.png. Icons are scaled
 * to the asked size. Where no file can be read, a transparent icon of the asked size stands in, so
 * a window can be built without its art.
 */
public class Icons {

    private static final int DEFAULT_SIZE = 16;
    private static final Pattern SIZE_SUFFIX = Pattern.compile("-(\\d{2,3})$");
    private static final Pattern SIZE_FOLDER = Pattern.compile("^(\\d{1,3})x\\d{1,3}/");
    private static final Map<String, ImageIcon> cache = new ConcurrentHashMap<>();

    private Icons() {
    }

    /**
     * The icon in its own size. Without a file, the size is read from the name, e.g. 30 for
     * "play-30" or 16 for "16x16/copy.svg".
     */
    public static ImageIcon get(String name) {
        return cache.computeIfAbsent(name, n -> {
            BufferedImage image = read(n);
            return image != null ? new ImageIcon(image) : placeholder(sizeOf(n));
        });
    }

    /**
     * The icon scaled to fit a square of the size.
     */
    public static ImageIcon get(String name, int size) {
        return cache.computeIfAbsent(name + "@" + size, n -> {
            BufferedImage image = read(name);
            return image != null ? new ImageIcon(scale(image, size)) : placeholder(size);
        });
    }

    /**
     * An icon from a web address, e.g. a service's logo. SVG images are drawn when shown.
     */
    public static Icon get(URL url) {
        if (url.getPath().toLowerCase().endsWith(".svg")) {
            return new DeferredJSVGIcon(url);
        }
        try {
            BufferedImage image = ImageIO.read(url);
            if (image != null) {
                return new ImageIcon(image);
            }
        } catch (IOException ex) {
            System.err.println("Can't read icon " + url + ": " + ex);
        }
        return placeholder(DEFAULT_SIZE);
    }

    /**
     * The icon in menu and button size.
     */
    public static ImageIcon small(String name) {
        return get(name, 16);
    }

    public static ImageIcon smaller(String name) {
        return get(name, 12);
    }

    /**
     * The icon in tool bar size.
     */
    public static ImageIcon toolbar(String name) {
        return get(name, 20);
    }

    /**
     * An icon by a dotted key, e.g. "slide.exclude.grey": res/slide.exclude.grey.png or
     * res/slide/exclude/grey.png. Keys starting with "big." are large icons.
     */
    public static ImageIcon getIcon(String key) {
        return cache.computeIfAbsent("key:" + key, n -> {
            BufferedImage image = read(key);
            if (image == null) {
                image = read(key.replace('.', '/'));
            }
            return image != null ? new ImageIcon(image) : placeholder(key.startsWith("big.") ? 48 : DEFAULT_SIZE);
        });
    }

    private static BufferedImage read(String name) {
        File resDir = new File(Config.getConfig().progDir, "res");
        String lower = name.toLowerCase();
        String fileName;
        if (lower.endsWith(".svg")) {
            // Drawn from a PNG of the same name
            fileName = name.substring(0, name.length() - 4) + ".png";
        } else if (lower.endsWith(".png") || lower.endsWith(".gif") || lower.endsWith(".jpg")) {
            fileName = name;
        } else {
            fileName = name + ".png";
        }
        for (File dir : new File[]{resDir, new File(resDir, "icons")}) {
            File file = new File(dir, fileName);
            if (file.isFile()) {
                try {
                    return ImageIO.read(file);
                } catch (IOException ex) {
                    System.err.println("Can't read icon " + file + ": " + ex);
                }
            }
        }
        return null;
    }

    private static int sizeOf(String name) {
        Matcher m = SIZE_FOLDER.matcher(name);
        if (m.find()) {
            return Integer.parseInt(m.group(1));
        }
        String base = name.replaceAll("\\.[a-zA-Z]+$", "");
        m = SIZE_SUFFIX.matcher(base);
        if (m.find()) {
            int size = Integer.parseInt(m.group(1));
            if (size >= 8 && size <= 256) {
                return size;
            }
        }
        return DEFAULT_SIZE;
    }

    private static Image scale(BufferedImage image, int size) {
        int w = image.getWidth(), h = image.getHeight();
        if (w == size && h <= size || h == size && w <= size) {
            return image;
        }
        double f = Math.min((double) size / w, (double) size / h);
        int sw = Math.max(1, (int) Math.round(w * f));
        int sh = Math.max(1, (int) Math.round(h * f));
        BufferedImage scaled = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(image, 0, 0, sw, sh, null);
        g.dispose();
        return scaled;
    }

    private static ImageIcon placeholder(int size) {
        return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
    }
}
