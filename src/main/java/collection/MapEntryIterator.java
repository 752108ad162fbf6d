/*
 * Walks the key/value pairs of an ArrayStorage by index, reading keys from column 0 and values
 * from column 1. The iterator is also the current Map.Entry: next returns this same object, so an
 * entry's data changes on the next call. position starts at -1, so the entry methods throw
 * IllegalStateException until next is called and again after remove.
 */
package collection;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import storage.ArrayStorage;

public final class MapEntryIterator implements Iterator, Map.Entry {

    public final ArrayStorage backing;
    public boolean valid;
    public int end;
    public int position;

    public MapEntryIterator(ArrayStorage backing) {
        this.backing = backing;
        valid = false;
        // The last index to visit, fixed at construction; only remove lowers it.
        end = backing.getSize() - 1;
        position = -1;
    }

    @Override
    public final boolean equals(Object o) {
        if (!valid) throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        if (!(o instanceof Map.Entry)) return false;
        Map.Entry entry = (Map.Entry) o;
        Object key = entry.getKey();
        ArrayStorage backing = this.backing;
        int position = this.position;
        Object found = backing.getEntry(position, 0);
        // Keys and values are compared with null-aware equality, as the Map.Entry contract
        // requires.
        if (key != found && (key == null || !key.equals(found))) return false;
        Object value = entry.getValue();
        Object foundValue = backing.getEntry(position, 1);
        return value == foundValue || value != null && value.equals(foundValue);
    }

    @Override
    public final Object getKey() {
        if (!valid) throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        return backing.getEntry(position, 0);
    }

    @Override
    public final Object getValue() {
        if (!valid) throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        return backing.getEntry(position, 1);
    }

    @Override
    public final boolean hasNext() {
        return position < end;
    }

    @Override
    public final int hashCode() {
        if (!valid) throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        ArrayStorage backing = this.backing;
        int position = this.position;
        Object key = backing.getEntry(position, 0);
        Object value = backing.getEntry(position, 1);
        // Matches the Map.Entry hash rule, key hash XOR value hash, with null counting as 0.
        return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }

    @Override
    public final Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        position++;
        valid = true;
        return this;
    }

    /**
     * removeAt shifts later entries down, so stepping position and end back makes the next call
     * land on the element after the removed one; e.g. with 3 entries at position 1, remove leaves
     * position 0 and end 1, and next reads the former third entry at 1.
     */
    @Override
    public final void remove() {
        if (!valid) throw new IllegalStateException();
        backing.removeAt(position);
        position--;
        end--;
        valid = false;
    }

    @Override
    public final Object setValue(Object value) {
        if (!valid) throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        int position = this.position;
        MapStorage dataWrapper = (MapStorage) backing.map;
        // Keys and values are interleaved in the array, with the value of entry i at 2i+1; e.g.
        // position 3 writes index 7.
        int valueIndex = (position << 1) + 1;
        Object[] data = dataWrapper.array;
        Object previous = data[valueIndex];
        data[valueIndex] = value;
        return previous;
    }

    @Override
    public final String toString() {
        return getKey() + "=" + getValue();
    }
}
