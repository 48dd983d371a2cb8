package se.dradedex.milenix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.milenix.browser.Jcef;
import net.milenix.browser.JcefBrowser;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;

class WebPagePreviewer {
	private static final int WIDTH = 1024;
	private static final int HEIGHT = 768;

	/** Pause between successive screenshots that are compared for settle detection. */
	private static final int SETTLE_MILLIS = 200;

	/** Safety bound so a page whose snapshots never settle cannot spin forever. */
	private static final int MAX_SNAPSHOTS = 8;

	/** Consecutive identical snapshots that count as the page having settled. */
	private static final int SAME_IN_A_ROW = 3;

	/**
	 * How many snapshots failing with an {@code IllegalStateException} (nothing
	 * painted yet) are retried before the failure propagates.
	 */
	private static final int FIRST_PAINT_WAITS = 25;

	/**
	 * Browsers are reused across snapshots. Destroying one disposes its native browser.
	 */
	private static final GenericObjectPool<JcefBrowser> pool = new GenericObjectPool<>(new BasePooledObjectFactory<JcefBrowser>() {
		@Override
		public JcefBrowser create() throws Exception {
			return new JcefBrowser(WIDTH, HEIGHT);
		}

		@Override
		public void destroyObject(PooledObject<JcefBrowser> p) throws Exception {
			p.getObject().dispose();
		}

		@Override 
		public PooledObject<JcefBrowser> wrap(JcefBrowser browser) {
			return new DefaultPooledObject<>(browser);
		}
	});
	static {
		// Up to 10 idle browsers are kept for reuse.
		pool.setMaxIdle(10);
		pool.setSoftMinEvictableIdleTimeMillis(1000);
	}

	/**
	 * Take snapshots until {@link #SAME_IN_A_ROW} consecutive ones are
	 * identical, not a single flat colour and different from the screen shown
	 * before the load. If that doesn't happen within {@link #MAX_SNAPSHOTS}
	 * snapshots, the last one is returned.
	 *
	 * @param before the pixels of the screen shown when the load started,
	 * or null if unknown
	 */
	private static BufferedImage settledScreenshot(JcefBrowser browser, int[] before) throws Exception {
		int[] previous = null;
		int same = 0;
		BufferedImage shot = null;
		int waited = 0;

		// Without waits for the first paint, the worst case is 8 snapshots and 7 pauses, about 1.4
		// s of sleeping plus capture time.
		for (int i = 0; i < MAX_SNAPSHOTS; i++) {
			if (i > 0) {
				Thread.sleep(SETTLE_MILLIS);
			}

			try {
				// A TimeoutException is not an ExecutionException, so a 10 s timeout propagates.
				shot = browser.createScreenshot().get(10, TimeUnit.SECONDS);
			} catch (ExecutionException ex) {
				// Only CEF's "no paint yet" state is waited out;
				// anything else (and going over budget) propagates.
				if (ex.getCause() instanceof IllegalStateException && ++waited <= FIRST_PAINT_WAITS) {
					// For i == 0 the loop head does not sleep, so the pause happens here. Each
					// retry thus waits 200 ms, up to 5 s in all.
					if (i == 0) {
						Thread.sleep(SETTLE_MILLIS);
					}
					// The retry does not count as a new snapshot.
					i--;
					continue;
				}
				throw ex;
			}

			int[] pixels = pixelsOf(shot);

			// On the first snapshot previous is null and never equals, so a settled result needs
			// at least 3 snapshots and 2 pauses.
			same = Arrays.equals(previous, pixels) ? same + 1 : 1;
			// A null before never equals the pixels, so that check passes when the prior screen is
			// unknown.
			if (same >= SAME_IN_A_ROW && !isPlain(pixels) && !Arrays.equals(before, pixels)) {
				return shot;
			}
			previous = pixels;
		}
		// May be a flat or unchanged frame. It is never null, since reaching here needs at least
		// one successful capture.
		return shot;
	}

	private static int[] pixelsOf(BufferedImage image) {
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	/** Whatever screen is currently shown, or null if no frame response is available. */
	private static int[] shownNow(JcefBrowser browser) {
		try {
			return pixelsOf(browser.createScreenshot().get(2, TimeUnit.SECONDS));
		} catch (Exception ignored) {
			return null; // no response in time: nothing to compare against
		}
	}

	private static boolean isPlain(int[] pixels) {
		// Needs at least one pixel.
		int first = pixels[0];
		for (int p : pixels) {
			if (p != first) {
				return false;
			}
		}
		return true;
	}

	public static boolean isAvailable() {
		return Jcef.isRunning();
	}
	
	public static BufferedImage takeSnapshot(URL url) {
		JcefBrowser browser = null;
		try {
			browser = pool.borrowObject();

			// Identify the screen already on display, so a load that only
			// repaints it is not taken as the settled page.
			int[] before = shownNow(browser);

			browser.load(url.toExternalForm());
			browser.waitUntilLoaded();

			// Keep snapping until the page stops changing.
			BufferedImage argb = settledScreenshot(browser, before);

			// Return the browser before composing so the image needs nothing from it.
			pool.returnObject(browser);

			// Flatten onto white so translucent areas don't end up black
			// in formats without alpha.
			BufferedImage image = new BufferedImage(argb.getWidth(), argb.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.drawImage(argb, 0, 0, null);
			g.dispose();

			return image;
		} catch (Exception ex) {
			if (browser != null) {
				try {
					// A browser that failed is destroyed rather than returned, so its state is
					// never reused.
					pool.invalidateObject(browser);
				} catch (Exception ignored) {
				}
			}
			throw new RuntimeException(ex);
		}
	}
}
