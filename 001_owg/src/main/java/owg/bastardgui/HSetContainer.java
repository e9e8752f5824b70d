package owg.bastardgui;

import java.util.Collection;
import java.util.Iterator;

import owg.util.asserter.Asserter;
import owg.util.iorderset.IOrderHashSet;
import owg.util.observables.Disposable;
import owg.util.observables.DisposeListener;

/**
 * A container implementation using a hash-set to order its children. Provides methods
 * for adding and removing child components.
 */
public abstract class HSetContainer extends HContainer implements Disposable {

	/**
	 * Insertion order is kept. The last-added child is treated as topmost.
	 */
	protected final IOrderHashSet<HComponent> children = new IOrderHashSet<HComponent>();

	/**
	 * A disposed child removes itself from this container.
	 */
	protected DisposeListener remover = d -> remove((HComponent)d);

	public HSetContainer(final HRoot root) {

		super(root);
	}

	@Override
	protected void disposeChildren() {

		for (HComponent c : children) {
			// The listener is detached first, so disposing a child does not call remove() while
			// the set is being iterated.
			c.disposeListeners().remove(remover);
			c.dispose();
		}
	}

	@Override
	protected Collection<HComponent> getChildren() {

		return children;
	}

	@Override
	protected Iterator<HComponent> topFirstIterator() {

		return children.descendingIterator();
	}

	/**
	 * Adds the component to the set.
	 */
	protected void add(final HComponent child) {

		// A component may belong to only one container at a time.
		assert child.parent == null;

		child.parent = this;
		children.add(child);
		child.disposeListeners().add(this, remover);
		root.markLayoutDirty();
	}

	/**
	 * Removes the component from the set.
	 */
	protected void remove(final HComponent child) {

		assert child.parent == this;

		child.parent = null;
		// Fails if the child was not in the set.
		Asserter.check(getChildren().remove(child));
		child.disposeListeners().remove(remover);
		root.markLayoutDirty();
	}
}
