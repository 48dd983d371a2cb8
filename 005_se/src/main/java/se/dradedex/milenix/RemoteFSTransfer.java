package se.dradedex.milenix;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import net.milenix.remotefs.RemoteFSDelegate;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFile;

import se.dradedex.util.Debug;
import se.dradedex.util.IO;

/**
 * Moving remote items by dragging them: the transfer payload, drop
 * eligibility and the (synchronous) move itself.
 */
final class RemoteFSTransfer
{
	private RemoteFSTransfer() { }

	/**
	 * What the move needs from its host: the connection, the upload bean and
	 * feedback.
	 */
	interface Context
	{
		RemoteFSDelegate getRemoteFS();
		UploadBean getUploadBean();
		Window getOwningWindow();
		/** Upload files dropped from the desktop into a remote folder. */
		void upload(List<File> files, RemoteFSNode target);
		/**
		 * Called after a move, also when it failed part way.
		 *
		 * @param movedFolders names of the moved folders
		 */
		void moved(Items items, RemoteFSNode to, List<String> movedFolders);
	}

	/** One dragged item. */
	static final class Item
	{
		final String name;
		final boolean folder;
		final long size;
		Item(String name, boolean folder, long size) { this.name = name; this.folder = folder; this.size = size; }
	}

	/** What is being dragged; anchored to its source folder. */
	static final class Items
	{
		final RemoteFSNode from;
		final List<Item> list;

		Items(RemoteFSNode from, List<Item> list)
		{
			this.from = from;
			// The list is copied and wrapped, so later changes to the caller's list do not alter a
			// payload already handed to a drag.
			this.list = Collections.unmodifiableList(new ArrayList<Item>(list));
		}

		/** @return the full remote path of this item */
		String pathOf(Item item)
		{
			return IO.combinePaths(from.remotePath(), item.name);
		}
	}

	/**
	 * A local-JVM flavor that carries the payload within the application.
	 */
	static final DataFlavor ITEMS_FLAVOR = createFlavor();

	private static DataFlavor createFlavor()
	{
		try
		{
			// A local-objectref flavor hands the Items object over by reference, so it only works
			// for drops within this JVM.
			return new DataFlavor("application/x-java-jvm-local-objectref;class=\"" + Items.class.getName() + "\"",
					"Remote files", Items.class.getClassLoader());
		}
		catch (ClassNotFoundException ex)
		{
			// The class is looked up through its own class loader; a failure here surfaces when
			// the class is initialised.
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * The payload, cached at drag start for drag-over decisions.
	 */
	private static Items dragged;

	/** @return the items being dragged right now; null outside a drag */
	static Items dragged() { return dragged; }

	/** Should be called when the drag ends. */
	static void dragEnded() { dragged = null; }

	/**
	 * @param items what is being dragged
	 * @return the transferable that moves them; the payload is given to the
	 *         transfer *and* cached for later drag-over decisions
	 */
	static Transferable transferable(Context context, Items items)
	{
		// Stays set until dragEnded() is called, so drag-over checks can read the payload before
		// any drop delivers it.
		dragged = items;
		return new ItemsTransferable(items);
	}

	/**
	 * @return true if the items may be moved to the given folder: the destination
	 *         must be a folder other than the source, not one of the items nor
	 *         inside one of them, and not an album
	 */
	static boolean canMove(Items items, RemoteFSNode to)
	{
		// Null items means nothing from this view is being dragged; a leaf cannot receive, and
		// moving into the source folder would change nothing.
		if ((items == null) || (to == null) || to.isLeaf() || (to == items.from)) return false;
		String target = to.remotePath();
		for (Item item : items.list)
		{
			if (!item.folder) continue;
			String p = items.pathOf(item);
			// A "/" is appended before the prefix test so that "/a/bc" is not taken as inside
			// folder "/a/b", while "/a/b/c" is.
			if (target.equals(p) || target.startsWith(p.endsWith("/") ? p : p + "/")) return false;
		}
		// gallery albums must not serve as a destination
		return !to.isAlbum();
	}

	/**
	 * Moves the items into the destination folder by renaming them; items
	 * already present there are skipped and reported.
	 */
	static void move(Context context, Items items, RemoteFSNode to)
	{
		// The destination's names are read once before moving and compared exactly, so an item
		// whose name is already present is skipped rather than overwritten.
		List<String> taken = new ArrayList<String>();
		for (RemoteFile f : to.getEntries())
			taken.add(f.getName());

		List<String> movedFolders = new ArrayList<String>();
		List<String> skipped = new ArrayList<String>();
		Window w = context.getOwningWindow();
		if (w != null) w.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try
		{
			for (Item item : items.list)
			{
				if (taken.contains(item.name))
				{
					skipped.add(item.name);
					continue;
				}
				String from = items.pathOf(item);
				// The first failing rename ends the loop: earlier items stay moved and later ones
				// are not attempted.
				context.getRemoteFS().rename(from, IO.combinePaths(to.remotePath(), item.name));
				if (item.folder) movedFolders.add(item.name);
			}
		}
		catch (RemoteFSException | IOException ex)
		{
			Debug.showErrorDialog(w, ex);
		}
		finally
		{
			if (w != null) w.setCursor(null);
			// Runs in finally so the host can refresh after a partial failure too; movedFolders
			// then holds only the folders renamed before the error.
			context.moved(items, to, movedFolders);
		}
		// The skipped-names warning also follows an error dialog, since both lists are kept
		// independently.
		if (!skipped.isEmpty())
		{
			JOptionPane.showMessageDialog(w, Msg.get("publish.alreadyExists",
					String.join(", ", skipped), to.getRemoteName()),
					Msg.get("edit.move"), JOptionPane.WARNING_MESSAGE);
		}
	}

	/** Drag ghost: a rounded label with icon, name and +N for more items. */
	static Image dragImage(Component owner, Items items)
	{
		// Precondition: at least one item; an empty list throws IndexOutOfBoundsException.
		Item first = items.list.get(0);
		String text = first.name + (items.list.size() > 1 ? " +" + (items.list.size() - 1) : "");
		Icon icon = UIManager.getIcon(first.folder ? "FileView.directoryIcon" : "FileView.fileIcon");
		Font font = owner.getFont();
		// A 1x1 scratch image supplies font metrics before the final size is known.
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D pg = probe.createGraphics();
		FontMetrics fm = pg.getFontMetrics(font);
		pg.dispose();
		int iw = (icon != null ? icon.getIconWidth() + 4 : 0);
		// Width is capped at 320; e.g. a 16 px icon (iw 20) and 150 px of text give 20 + 150 + 12
		// = 182.
		int w = Math.min(320, iw + fm.stringWidth(text) + 12);
		int h = Math.max(fm.getHeight(), icon != null ? icon.getIconHeight() : 0) + 6;
		return DragImage.paint(w, h, owner.getGraphicsConfiguration(), g ->
		{
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			Color bg = UIManager.getColor("List.selectionBackground");
			// Alpha 200 of 255 leaves the ghost slightly see-through; the fallback is darker and
			// more transparent.
			g.setColor(bg != null ? new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 200) : new Color(0, 0, 0, 160));
			g.fillRoundRect(0, 0, w, h, 8, 8);
			if (icon != null) icon.paintIcon(owner, g, 6, (h - icon.getIconHeight()) / 2);
			Color fg = UIManager.getColor("List.selectionForeground");
			g.setColor(fg != null ? fg : Color.WHITE);
			g.setFont(font);
			g.drawString(text, 6 + iw, (h - fm.getHeight()) / 2 + fm.getAscent());
		});
	}

	/**
	 * Carries the dragged items within the application.
	 */
	private static final class ItemsTransferable implements Transferable
	{
		private final Items items;

		ItemsTransferable(Items items)
		{
			this.items = items;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors()
		{
			return new DataFlavor[] { ITEMS_FLAVOR };
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			return ITEMS_FLAVOR.equals(flavor);
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
		{
			if (ITEMS_FLAVOR.equals(flavor)) return items;
			throw new UnsupportedFlavorException(flavor);
		}
	}
}
