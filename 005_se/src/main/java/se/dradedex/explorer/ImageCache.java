package se.dradedex.explorer;

import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.util.NamedThreadFactory;

/**
 * Keeps the most recently used images of album objects, loaded to fit a size. Images can be
 * loaded ahead on a thread of the cache's own.
 */
public class ImageCache {

    private final Dimension size;

    private final Map<AlbumObject, Future<Image>> images;

    private final ExecutorService loader = Executors.newSingleThreadExecutor(new NamedThreadFactory("Image cache"));

    /**
     * @param capacity how many images are kept
     * @param size the size the images are loaded to fit
     */
    public ImageCache(final int capacity, Dimension size) {
        this.size = new Dimension(size);
        images = new LinkedHashMap<AlbumObject, Future<Image>>(capacity + 1, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<AlbumObject, Future<Image>> eldest) {
                return size() > capacity;
            }
        };
    }

    /**
     * @return true if the object's image is loaded
     */
    public synchronized boolean contains(AlbumObject ao) {
        Future<Image> f = images.get(ao);
        return f != null && f.isDone();
    }

    /**
     * The object's image, loaded now unless it is cached or being loaded.
     */
    public Image getImage(AlbumObject ao) throws IOException {
        Future<Image> f;
        synchronized (this) {
            f = images.get(ao);
            if (f == null) {
                f = load(ao);
            }
        }
        try {
            return f.get();
        } catch (InterruptedException ex) {
            throw new InterruptedIOException(ex.getMessage());
        } catch (ExecutionException ex) {
            synchronized (this) {
                images.remove(ao);
            }
            if (ex.getCause() instanceof IOException) {
                throw (IOException) ex.getCause();
            }
            throw new IOException(ex.getCause());
        }
    }

    /**
     * Starts loading the object's image in the background.
     */
    public synchronized void preload(AlbumObject ao) {
        if (!images.containsKey(ao)) {
            load(ao);
        }
    }

    private Future<Image> load(AlbumObject ao) {
        FutureTask<Image> f = new FutureTask<>(() -> ao.loadImage(false, size));
        images.put(ao, f);
        loader.execute(f);
        return f;
    }

    public synchronized void clear() {
        images.clear();
    }

    /**
     * Forgets the images and ends the loading thread.
     */
    public void dispose() {
        clear();
        loader.shutdownNow();
    }
}
