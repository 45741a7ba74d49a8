package com.belritra.picker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A wrapper around a list of listeners that holds weak references to the real object. It provides
 * a small API (add/remove/read only iteration/clear/is empty). This class is not thread safe.
 *
 * @param <L>
 *            is the type of the objects to store in the list
 */
public class WeakListenerList<L> implements Iterable<WeakReference<L>> {

    /** Actual array of weak references to objects. */
    private ArrayList<WeakReference<L>> references;

    /**
     * Public constructor
     */
    public WeakListenerList() {
        // One reference per add() is kept; entries whose object was collected stay in this list
        // until remove() or clear() drops them.
        this.references = new ArrayList<WeakReference<L>>();
    }

    /**
     * Adds a listener to this list. If {@code null} is passed or the listener is already in the
     * list, this does nothing.
     *
     * @param listener
     *            that should be tracked by the list.
     */
    public void add(L listener) {
        if (listener == null) {
            return;
        }
        // Cleared references are skipped but not pruned, so dead entries still count for isEmpty()
        // and still appear when iterating.
        for (WeakReference<L> reference : this.references) {
            L obj = reference.get();
            if (obj == null) {
                continue;
            }
            // Duplicates are decided by identity, not equals(): two distinct listeners that are
            // equal are both kept.
            if (obj == listener) {
                return;
            }
        }
        this.references.add(new WeakReference<L>(listener));
    }

    /**
     * Removes a listener from this list. If the listener isn't in the list, this does nothing.
     *
     * @param listener
     *            to be removed.
     */
    public void remove(L listener) {
        if (listener == null) {
            return;
        }
        for (WeakReference<L> reference : this.references) {
            L obj = reference.get();
            if (obj == null) {
                continue;
            }
            if (obj == listener) {
                // Removing inside the for-each loop works only because the method returns right
                // away; going on iterating would throw ConcurrentModificationException.
                this.references.remove(reference);
                return;
            }
        }
    }

    /**
     * Removes all listeners from the list.
     */
    public void clear() {
        this.references.clear();
    }

    /**
     * Checks whether the list is empty or not, without considering whether references are valid or
     * not.
     *
     * @return true if the list is empty, which also means if its iterator will not return any
     *         element.
     */
    public boolean isEmpty() {
        return this.references.isEmpty();
    }

    /**
     * Returns iterator over weak references to objects.
     *
     * @return iterator.
     */
    @Override
    public Iterator<WeakReference<L>> iterator() {
        // This is the backing list's iterator, so its remove() changes this list; callers must
        // check get() for null on each reference.
        return this.references.iterator();
    }
}
