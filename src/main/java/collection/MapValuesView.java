/*
 * Collection view of a map's values held in an ArrayStorage, reading column 1 of each entry.
 * Additions are rejected, while every removal and clear go to the storage, so they drop whole
 * key/value pairs from the map.
 */
package collection;

import java.util.Collection;
import java.util.Iterator;

import storage.ArrayStorage;

public final class MapValuesView implements Collection {

    public final ArrayStorage backing;

    public MapValuesView(ArrayStorage backing) {
        this.backing = backing;
    }

    @Override
    public final boolean add(Object e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        ArrayStorage backing = this.backing;
        ((MapStorage) backing.map).clearEntries();
    }

    @Override
    public final boolean contains(Object o) {
        ArrayStorage backing = this.backing;
        // Found by the map's value lookup, so keys play no part.
        return ((MapStorage) backing.map).indexOfValue(o) >= 0;
    }

    @Override
    public final boolean containsAll(Collection c) {
        for (Object o : c) if (!contains(o)) return false;
        return true;
    }

    @Override
    public final boolean isEmpty() {
        ArrayStorage backing = this.backing;
        return backing.getSize() == 0;
    }

    @Override
    public final Iterator iterator() {
        ArrayStorage storage = this.backing;
        return new ArrayIterator(storage, 1);
    }

    @Override
    public final boolean remove(Object o) {
        ArrayStorage backing = this.backing;
        // Removes the pair at the one index indexOfValue returns, so a repeated value loses only
        // one pair per call.
        int index = ((MapStorage) backing.map).indexOfValue(o);
        boolean changed = index >= 0;
        if (changed) backing.removeAt(index);
        return changed;
    }

    @Override
    public final boolean removeAll(Collection c) {
        ArrayStorage storage = backing;
        int size = storage.getSize(), i = 0;
        boolean changed = false;
        // After removeAt shifts entries left, i and size step back so the shifted entry is
        // checked; e.g. values a,b,b,c with c={b}: index 1 is removed twice, leaving a,c.
        for (; i < size; i++) {
            Object value = storage.getEntry(i, 1);
            if (c.contains(value)) {
                storage.removeAt(i);
                changed = true;
                i--;
                size--;
            }
        }
        return changed;
    }

    @Override
    public final boolean retainAll(Collection c) {
        ArrayStorage storage = backing;
        int size = storage.getSize(), i = 0;
        boolean changed = false;
        // Same stepping as removeAll, but removes values that c does not contain.
        for (; i < size; i++) {
            Object value = storage.getEntry(i, 1);
            if (!c.contains(value)) {
                storage.removeAt(i);
                changed = true;
                i--;
                size--;
            }
        }
        return changed;
    }

    @Override
    public final int size() {
        return backing.getSize();
    }

    @Override
    public final Object[] toArray() {
        ArrayStorage storage = backing;
        int size = storage.getSize();
        Object[] array = new Object[size];
        // Copies values from column 1 in storage order into a new array of the current size.
        for (int i = 0; i < array.length; i++) {
            Object item = storage.getEntry(i, 1);
            array[i] = item;
        }
        return array;
    }

    @Override
    public final Object[] toArray(Object[] a) {
        // Column 1 selects values for the storage's array copy.
        return backing.toArray(1, a);
    }
}
