/*
 * Set view over a map stored in an ArrayStorage; mode 0 shows entries and any other mode shows
 * keys. Reads go through the storage's getEntry and getSize, and lookups through the MapStorage in
 * backing.map. Removals go through removeAt or the map's own methods, so changes reach the map
 * directly. The entry view allows addAll and clear but rejects add, remove, removeAll, retainAll
 * and both toArray forms; the key view rejects only add and addAll.
 */
package collection;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import storage.ArrayStorage;

public final class MapSetView implements Set {

    public final int mode;
    public final ArrayStorage backing;

    public MapSetView(ArrayStorage backing, int mode) {
        this.mode = mode;
        this.backing = backing;
    }

    @Override
    public final boolean add(Object e) {
        switch (mode) {
            case 0: {
                // In mode 0 a non-entry argument fails the cast with ClassCastException before the
                // unsupported-operation error.
                Map.Entry entry = (Map.Entry) e;
                throw new UnsupportedOperationException();
            }
            default: throw new UnsupportedOperationException();
        }
    }

    @Override
    public final boolean addAll(Collection c) {
        switch (mode) {
            case 0: {
                ArrayStorage backing = this.backing;
                int oldSize = backing.getSize();
                for (Object o : c) {
                    Map.Entry entry = (Map.Entry) o;
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    ((MapStorage) backing.map).putEntry(key, value);
                }
                // Change is judged by size alone, so replacing the value of a key already present
                // reports false.
                return oldSize != backing.getSize();
            }
            default: throw new UnsupportedOperationException();
        }
    }

    @Override
    public final void clear() {
        switch (mode) {
            // Both views clear the whole map.
            case 0: ((MapStorage) backing.map).clearEntries(); return;
            default: ((MapStorage) backing.map).clearEntries(); return;
        }
    }

    @Override
    public final boolean contains(Object o) {
        int mode = this.mode;
        ArrayStorage backing = this.backing;
        switch (mode) {
            case 0: {
                if (o instanceof Map.Entry) {
                    Map.Entry entry = (Map.Entry) o;
                    Object key = entry.getKey();
                    // An entry is contained only if its key is present and the stored value is
                    // equal too, with null-aware comparison.
                    int slot = ((MapStorage) backing.map).indexOfKey(key);
                    if (slot >= 0) {
                        Object found = backing.getEntry(slot, 1);
                        Object expected = entry.getValue();
                        return found == expected || found != null && found.equals(expected);
                    }
                }
                return false;
            }
            default: return ((MapStorage) backing.map).indexOfKey(o) >= 0;
        }
    }

    @Override
    public final boolean containsAll(Collection c) {
        switch (mode) {
            case 0: {
                for (Object o : c) if (!contains(o)) return false;
                return true;
            }
            default: {
                MapStorage map = (MapStorage) backing.map;
                // The key view checks each element with the map's hasKey.
                for (Object o : c) if (!map.hasKey(o)) return false;
                return true;
            }
        }
    }

    @Override
    public final boolean equals(Object o) {
        switch (mode) {
            case 0: return ArrayStorage.setEquals(this, o);
            default: return ArrayStorage.setEquals(this, o);
        }
    }

    @Override
    public final int hashCode() {
        int mode = this.mode;
        ArrayStorage backing = this.backing;
        switch (mode) {
            case 0: {
                // Entry view sums key XOR value hashes and key view sums key hashes, with null as
                // 0, the usual hash rules for sets of entries and of keys; e.g. one entry with key
                // hash 3 and value hash 5 gives 6.
                int i = backing.getSize() - 1, total = 0;
                for (; i >= 0; i--) {
                    Object key = backing.getEntry(i, 0);
                    Object value = backing.getEntry(i, 1);
                    total += (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
                }
                return total;
            }
            default: {
                int i = backing.getSize() - 1, total = 0;
                for (; i >= 0; i--) {
                    Object key = backing.getEntry(i, 0);
                    total += key == null ? 0 : key.hashCode();
                }
                return total;
            }
        }
    }

    @Override
    public final boolean isEmpty() {
        int mode = this.mode;
        ArrayStorage backing = this.backing;
        switch (mode) {
            case 0: return backing.getSize() == 0;
            default: return backing.getSize() == 0;
        }
    }

    @Override
    public final Iterator iterator() {
        int mode = this.mode;
        ArrayStorage storage = this.backing;
        switch (mode) {
            case 0: return new MapEntryIterator(storage);
            default: return new ArrayIterator(storage, 0);
        }
    }

    @Override
    public final boolean remove(Object o) {
        int mode = this.mode;
        ArrayStorage backing = this.backing;
        switch (mode) {
            case 0: throw new UnsupportedOperationException();
            default: {
                // Removing a key also removes its value, since removeAt drops the whole entry.
                int index = ((MapStorage) backing.map).indexOfKey(o);
                boolean changed = index >= 0;
                if (changed) backing.removeAt(index);
                return changed;
            }
        }
    }

    @Override
    public final boolean removeAll(Collection c) {
        switch (mode) {
            case 0: throw new UnsupportedOperationException();
            default: {
                MapStorage map = (MapStorage) backing.map;
                // Returns true only if at least one key in c was present and removed.
                int oldSize = map.count;
                for (Object key : c) map.removeKey(key);
                return oldSize != map.count;
            }
        }
    }

    @Override
    public final boolean retainAll(Collection c) {
        switch (mode) {
            case 0: throw new UnsupportedOperationException();
            default: {
                MapStorage storage = (MapStorage) backing.map;
                int oldCount = storage.count;
                // Removes through the key iterator, whose remove steps back after removeAt so no
                // key is skipped.
                for (Iterator it = ((MapSetView) storage.keySet()).iterator(); it.hasNext();) {
                    Object element = it.next();
                    if (!c.contains(element)) it.remove();
                }
                return oldCount != storage.count;
            }
        }
    }

    @Override
    public final int size() {
        switch (mode) {
            case 0: return backing.getSize();
            default: return backing.getSize();
        }
    }

    @Override
    public final Object[] toArray() {
        switch (mode) {
            case 0: throw new UnsupportedOperationException();
            default: {
                ArrayStorage storage = backing;
                int size = storage.getSize();
                Object[] array = new Object[size];
                // Copies keys from column 0 of each entry in storage order.
                for (int i = 0; i < size; i++) array[i] = storage.getEntry(i, 0);
                return array;
            }
        }
    }

    @Override
    public final Object[] toArray(Object[] a) {
        switch (mode) {
            case 0: throw new UnsupportedOperationException();
            // Column 0 selects keys for the storage's array copy.
            default: return backing.toArray(0, a);
        }
    }
}
