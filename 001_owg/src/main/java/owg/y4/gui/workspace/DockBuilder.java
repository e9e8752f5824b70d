/*
 * Groups dock components by their integer coordinate paths into a tree of builders, then turns
 * that tree into nested split panes. Each call to add walks one coordinate element per depth,
 * creating child builders as needed, and stores the component at the builder whose depth equals
 * the last coordinate index. Calling build on the root fills the target pane: entries and child
 * builders are sorted together by their coordinate value at that depth and inserted at consecutive
 * indices, with each child builder filling a fresh split made by the pane it is inserted into.
 */
package owg.y4.gui.workspace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class DockBuilder {
  /**
   * Index into a coordinate array that this builder reads; the root is 0 and each child is one
   * deeper.
   */
  public final int depth;

  /**
   * Deferred insertion carrying a sort key, so components and sub-splits can be ordered together
   * before any of them is inserted.
   */
  public static abstract class Insertion {

    public final int order;

    public Insertion(final int order) {
      this.order = order;
    }

    public abstract void insert(SplitPane into, int index);

  }

  public static class ComponentEntry {
    public ComponentEntry(final int[] coordinate, final SplitComponent component) {
      this.coordinate = coordinate;
      this.component = component;
    }

    public final int[]           coordinate;
    public final SplitComponent  component;
  }

  public final ArrayList<ComponentEntry> entries = new ArrayList<>();

  public final HashMap<Integer, DockBuilder> children = new HashMap<>();

  public DockBuilder() {
    this(0);
  }


  public DockBuilder(final int depth) {
    this.depth = depth;
  }

  /**
   * The coordinate must have at least one element, since an empty array fails the depth test and
   * then indexes element 0.
   */
  public void add(final int[] dockCoordinate, final SplitComponent component) {
    if (this.depth == dockCoordinate.length - 1) {
      assert !component.isDisposed() : "Cannot add disposed component: " + component;
      this.entries.add(new ComponentEntry(dockCoordinate, component));
    }
    else {
      // Example: adding [0,1] at the root creates or reuses child 0 (depth 1), which stores the
      // entry with order 1.
      final int index = dockCoordinate[this.depth];
      DockBuilder child = this.children.get(index);
      if (child == null) {
        child = new DockBuilder(this.depth + 1);
        this.children.put(index, child);
      }
      child.add(dockCoordinate, component);
    }
  }

  public void build(final SplitPane target) {
    final ArrayList<Insertion> insertions = new ArrayList<>();
    for (final ComponentEntry e : this.entries) {
      insertions.add(new Insertion(e.coordinate[this.depth]) {
        @Override
        public void insert(final SplitPane into, final int index) {
          into.insert(index, e.component);
        }
      });
    }
    for (final Map.Entry<Integer, DockBuilder> e : this.children.entrySet()) {
      insertions.add(new Insertion(e.getKey()) {
        @Override
        public void insert(final SplitPane into, final int index) {
          final SplitPane split = into.createSplit();
          e.getValue().build(split);
          into.insert(index, split);
        }
      });
    }

    // Only relative order matters: orders 0 and 2 still land at indices 0 and 1. The list sort is
    // stable, so on equal orders entries stay ahead of child splits.
    insertions.sort(new Comparator<Insertion>() {
      @Override
      public int compare(final Insertion o1, final Insertion o2) {
        return Integer.compare(o1.order, o2.order);
      }
    });

    for (int i = 0; i < insertions.size(); i++) {
      insertions.get(i).insert(target, i);
    }
  }
}
