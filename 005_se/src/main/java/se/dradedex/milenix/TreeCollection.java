package se.dradedex.milenix;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Spliterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import se.dradedex.io.LinkFile;

/**
 * A pre-order, depth-first view of every object below a folder or a given collection. Each folder
 * is returned before its children. Filtering by IncludeOption is applied at every level.
 */
public class TreeCollection extends AbstractCollection<AlbumObject> {

	private AlbumObject folder;
	private Collection<AlbumObject> objects;
	private EnumSet<IncludeOption> opts = EnumSet.noneOf(IncludeOption.class);
	private boolean ordered = true;
	private Predicate<AlbumObject> filter = ao -> true;

	/**
	 * We keep track of visited files to avoid infinite recursion
	 * The hash contains actual files, not just the path relative to
	 * current project, to cope with links
	 */
	private Set<File> visited = ConcurrentHashMap.newKeySet();

	public TreeCollection(AlbumObject folder) {
		this.folder = folder;
	}

	public TreeCollection(AlbumObject folder, EnumSet<IncludeOption> opts) {
		this.folder = folder;
		this.opts = opts;
	}

	public TreeCollection(Collection<AlbumObject> objects) {
		this.objects = objects;
	}

	public TreeCollection(Collection<AlbumObject> objects, EnumSet<IncludeOption> opts) {
		this.objects = objects;
		this.opts = opts;
	}

	public static TreeCollection of(Collection<AlbumObject> objects) {
		return new TreeCollection(objects);
	}

	public static TreeCollection of(AlbumObject folder) {
		return new TreeCollection(folder);
	}

	/**
	 * Keeps only the objects the predicate accepts, at every level; a folder left out is not
	 * descended into.
	 *
	 * @return this collection
	 */
	public TreeCollection filter(Predicate<AlbumObject> filter) {
		this.filter = this.filter.and(filter);
		return this;
	}

	/**
	 * The root folder is marked visited, so a link back to it is not descended into.
	 */
	private Collection<AlbumObject> source() {
		visited.clear();
		if (folder != null) {
			visited.add(folder.getFile());
		}
		return folder != null ? folder.getChildren(ordered) : objects;
	}

	/**
	 * If we get children sorted. Default is <code>true</code>.
	 * This method does not re-sort already sorted collections, only fetched via {@link AlbumObject#getChildren(boolean) }
	 */
	public boolean isOrdered() {
		return ordered;
	}

	/**
	 * If we get children sorted. Default is <code>true</code>
	 */
	public void setOrdered(boolean ordered) {
		this.ordered = ordered;
	}

	@Override
	public Spliterator<AlbumObject> spliterator() {
		try {
			// A null child list from the root folder surfaces as a NullPointerException. It is
			// reported here as IllegalArgumentException.
			return new TreeSpliterator(filterIncludedAndVisible(source()).spliterator());
		} catch (NullPointerException ex) {
			throw new IllegalArgumentException("Null getChildren() for " + folder.getFile().getAbsolutePath());
		}
	}

	@Override
	public Iterator<AlbumObject> iterator() {
		return new TreeIterator(filterIncludedAndVisible(source()).iterator());
	}

	/**
	 * Walks the whole tree on every call.
	 */
	@Override
	public int size() {
		// Counts by walking the whole tree
		int count = 0;
		Iterator<AlbumObject> it = iterator();
		while (it.hasNext()) {
			it.next();
			count++;
		}
		return count;
	}

	/**
	 * The current iterator walks one folder level. The iterators of ancestor levels wait on the
	 * stack until the current level is exhausted.
	 */
	private class TreeIterator implements Iterator<AlbumObject> {

		private Iterator<AlbumObject> it;
		private final Deque<Iterator<AlbumObject>> stack = new ArrayDeque<>();

		public TreeIterator(Iterator<AlbumObject> it) {
			this.it = it;
		}

		@Override
		public boolean hasNext() {
			if (it.hasNext()) {
				return true;
			}

			// The current level may be exhausted while an ancestor still has items left.
			for(Iterator it2 :  stack){
				if(it2.hasNext()){
					return true;
				}
			}

			return false;
		}

		@Override
		public AlbumObject next() {
			if (it.hasNext()) {
				AlbumObject next = it.next();
				File targetDir = LinkFile.targetOf(next.getFile());
				// Folders are keyed by link target, so a folder reached both directly and through
				// a link is expanded only once.
				if (next.isFolder() && visited.add(targetDir)) {
					List<AlbumObject> children = next.getChildren(ordered);
					if (children != null) {
						stack.push(it);
						it = filterIncludedAndVisible(children).iterator();
					}
				}
				return next;
			}
			// Fetch next element from stack
			if (!stack.isEmpty()) {
				it = stack.pop();
				// Recursion skips over child levels that turned out empty.
				return next();
			}

			throw new NoSuchElementException();
		}

	}

	/**
	 * The spliterator counterpart of TreeIterator. It also serves as its own Consumer, which
	 * captures each element from the inner spliterator into currentAO.
	 */
	private class TreeSpliterator implements Spliterator<AlbumObject>, Consumer<AlbumObject> {

		private Spliterator<AlbumObject> it;
		private final Deque<Spliterator<AlbumObject>> stack = new ArrayDeque<>();
		private AlbumObject currentAO;

		public TreeSpliterator(Spliterator<AlbumObject> it) {
			this.it = it;
		}

		@Override
		public boolean tryAdvance(Consumer<? super AlbumObject> action) {
			boolean ret = it.tryAdvance(this);
			if (ret) {
				// The action gets the folder before its children are pushed, which keeps
				// pre-order.
				action.accept(currentAO);

				File targetDir = LinkFile.targetOf(currentAO.getFile());
				if (currentAO.isFolder() && visited.add(targetDir)) {
					List<AlbumObject> children = currentAO.getChildren(ordered);
					if (children != null) {
						stack.push(it);
						it = filterIncludedAndVisible(children).spliterator();
					}
				}
			} else if (!stack.isEmpty()) {
				it = stack.pop();
				return tryAdvance(action);
			}

			return ret;
		}

		@Override
		public Spliterator<AlbumObject> trySplit() {
			Spliterator<AlbumObject> sub = it.trySplit();
			if (sub != null) {
				// The split-off part gets its own stack but shares the visited set with this one.
				return new TreeSpliterator(sub);
			}
			return null;
		}

		@Override
		public long estimateSize() {
			// Size is unknown without walking the tree
			return Long.MAX_VALUE;
		}

		@Override
		public int characteristics() {
			return Spliterator.ORDERED;
		}

		@Override
		public void accept(AlbumObject ao) {
			currentAO = ao;
		}

	}

	/**
	 * Hidden status is only checked on folders. Hidden non-folders pass unless they are excluded.
	 * With both options set, only the filter given to filter() applies.
	 */
	private Collection<AlbumObject> filterIncludedAndVisible(Collection<AlbumObject> all) {
		if (opts.contains(IncludeOption.EXCLUDED) && opts.contains(IncludeOption.HIDDEN)) {
			return all.stream().filter(filter).collect(Collectors.toList());
		} else {
			return all.stream().
					filter(ao -> (opts.contains(IncludeOption.EXCLUDED) || ao.isIncluded()) 
							&& (opts.contains(IncludeOption.HIDDEN) || !ao.isFolder() || !ao.isHidden())).
					filter(filter).
					collect(Collectors.toList());
		}
	}

}
