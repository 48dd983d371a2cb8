package se.dradedex.milenix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;

/**
 * Finds the components above, below, before and after the current
 * component.
 */
class KeyNavigator<T extends Component> {
  enum Direction {NORTH, WEST, SOUTH, EAST}

  /**
   * Neighbours are found by position in this container's child order. NORTH and SOUTH also compare
   * on-screen locations.
   */
  private final Container container;

  public KeyNavigator(Container container) {
    this.container = container;
  }

  /**
   * Returns the next component as specified by {@code dir}. Does not wrap
   * around
   * @return null if {@code current} is not in the container
   */
  T getNeighbour(T current, Direction dir) {
    int currentIndex = indexOf(current);
    if (currentIndex == -1) return null;
    switch (dir) {
      case NORTH:
        // NORTH and SOUTH walk the child order backwards or forwards looking for the same column.
        // WEST and EAST just take the previous or next child.
        return getAboveOrBelow(currentIndex, -1);
      case SOUTH:
        return getAboveOrBelow(currentIndex, 1);
      case WEST:
        return getBounded(currentIndex - 1);
      case EAST:
        return getBounded(currentIndex + 1);
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private T getBounded(int i) {
    try {
      // Container.getComponent throws ArrayIndexOutOfBoundsException for an index outside
      // 0..count-1, and that becomes null here. This is how WEST at index 0 and EAST at the last
      // index yield null.
      return (T)container.getComponent(i);
    } catch (ArrayIndexOutOfBoundsException ex) {
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  private T getAboveOrBelow(int currentIndex, int delta) {
    Point p = container.getComponent(currentIndex).getLocation();
    Component[] comps = container.getComponents();
    // Starts at the current index itself, which is skipped because its y equals p.y. The first
    // child in child order with the same x and a different y wins, not the nearest by distance.
    for (int i = currentIndex; i >= 0 && i < comps.length;
        i += delta) {
      Point p2 = comps[i].getLocation();
      if (p2.x == p.x && p2.y != p.y) {
        return (T)comps[i];
      }
    }
    return null;
  }

  /**
   * @return -1 if not found
   */
  int indexOf(T comp) {
    Component[] comps = container.getComponents();
    for (int i = 0; i < comps.length; i++) {
      if (comps[i] == comp) return i;
    }
    return -1;
  }

  /**
   * This method and the one below would be more efficient implemented with a
   * map.
   */
  @SuppressWarnings("unchecked")
  T nextMatching(T start, char initialChar) {
    initialChar = Character.toLowerCase(initialChar);
    int startIndex = indexOf(start);
    // Searches after start to the end, then wraps to search from 0 through start, so start is
    // returned when it is the only match. With 5 children and start at 3: index 4, then 0..3. No
    // match gives -1, and getBounded turns that into null.
    int foundIndex = indexOfNextMatching(startIndex + 1, container.getComponentCount(), initialChar);
    if (foundIndex == -1) {
      foundIndex = indexOfNextMatching(0, startIndex + 1, initialChar);
    }
    return getBounded(foundIndex);
  }

  @SuppressWarnings("unchecked")
  private int indexOfNextMatching(int start, int stop, char initialChar) {
    Component[] comps = container.getComponents();
    for (int i = start; i < stop; i++) {
      T comp = (T)comps[i];
      if (Character.toLowerCase(comp.getName().charAt(0)) == initialChar) return i;
    }
    return -1;
  }
}
