package collect;

/**
 * Maps int keys to objects with two parallel arrays kept sorted by key and searched by binary
 * search. delete only marks a slot with the DELETED sentinel and sets garbage. compact later
 * squeezes such slots out, before index-based access, size, value search, or a growth that
 * compaction can spare. put appends directly when the key is above the last stored key and
 * otherwise falls back to insert, which may reuse a deleted slot in place.
 */
public class SparseObjectArray<E> implements Cloneable {
    /**
     * Marks a deleted slot; its key stays in keys, so the array remains sorted for binary search.
     */
    private static final Object DELETED = new Object();
    private boolean garbage = false;

    private int[] keys;
    private Object[] values;
    private int size;

    public SparseObjectArray() {
        this(10);
    }

    public SparseObjectArray(int initialCapacity) {
        // Capacity 0 shares the empty arrays, so the first put allocates.
        if (initialCapacity == 0) {
            this.keys = ContainerHelpers.EMPTY_INTS;
            this.values = ContainerHelpers.EMPTY_OBJECTS;
        } else {
            initialCapacity = ContainerHelpers.idealIntArraySize(initialCapacity);
            this.keys = new int[initialCapacity];
            this.values = new Object[initialCapacity];
        }
    }

    /**
     * Example: keys [1,3,5] with values [a,DELETED,c] become keys [1,5] with values [a,c], and
     * size goes from 3 to 2; vacated value slots are nulled.
     */
    private void compact() {
        int n = this.size;
        int[] keys = this.keys;
        Object[] values = this.values;
        int o = 0;

        for (int i = 0; i < n; ++i) {
            Object val = values[i];
            if (val != DELETED) {
                if (i != o){
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }
                ++o;
            }
        }
        this.garbage = false;
        this.size = o;
    }

    public void put(int key, E value) {
        int i = this.size;
        // Fast path: an empty map, or a key above the last stored key, is appended without a
        // search. Example: with keys [1,4], put(7, v) writes at index 2.
        if (i == 0 || key > this.keys[i - 1]) {
            // Compacting first can free a slot and avoid growing. The new key stays above every
            // remaining key, so appending keeps the order.
            if (this.garbage && this.size >= this.keys.length) {
                compact();
            }
            int pos = this.size;
            if (pos >= keys.length) {
                int n = ContainerHelpers.idealIntArraySize(pos + 1);
                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
                System.arraycopy(this.values, 0, nvalues, 0, this.values.length);

                this.keys = nkeys;
                this.values = nvalues;
            }

            int size = this.size;
            this.keys[size] = key;
            this.values[size] = value;
            this.size=size+1;
            return;
        }

        insert(key, value);
    }

    public void clear() {
        int n = this.size;
        Object[] values = this.values;

        // Values are nulled so they can be collected; keys are left in place because size bounds
        // the live range.
        for (int i = 0; i < n; ++i) {
            values[i] = null;
        }

        this.size = 0;
        this.garbage = false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public SparseObjectArray<E> clone() {
        SparseObjectArray<E> clone = null;
        try {
            clone = (SparseObjectArray<E>) super.clone();
            // The arrays are copied, but the stored values are shared between the two maps.
            clone.keys = this.keys.clone();
            clone.values = this.values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
        return clone;
    }

    public E get(int key) {
        return this.getOrDefault(key, null);
    }

    public E getOrDefault(int key, E valueIfKeyNotFound) {
        // A negative result is the complement of the insertion point, which insert's ~i relies on.
        // Deleted slots still hold their keys, so lookups need no compaction.
        int i = ContainerHelpers.binarySearch(this.keys, this.size, key);

        if (i < 0 || this.values[i] == DELETED) {
            return valueIfKeyNotFound;
        } else {
            return (E) this.values[i];
        }
    }

    public int indexOfValue(E value) {
        if (this.garbage) {
            compact();
        }

        // Matches by identity (==), not equals.
        for (int i = 0; i < this.size; i++)
            if (this.values[i] == value)
                return i;

        return -1;
    }

    public int keyAt(int index) {
        if (garbage) {
            this.compact();
        }
        return this.keys[index];
    }

    public void insert(int key, E value) {
        int i = ContainerHelpers.binarySearch(this.keys, this.size, key);

        // An existing key is overwritten, which also revives a slot marked DELETED.
        if (i >= 0) {
            this.values[i] = value;
        } else {
            i = ~i;

            // Example: keys [2,5,9] with 5 deleted; inserting 4 gives i = 1, and that slot is
            // reused in place because 2 < 4 < 9.
            if (i < this.size && this.values[i] == DELETED) {
                this.keys[i] = key;
                this.values[i] = value;
                return;
            }

            if (this.garbage && this.size >= this.keys.length) {
                compact();

                // Search again because indices may have changed.
                i = ~ContainerHelpers.binarySearch(this.keys, this.size, key);
            }

            if (this.size >= this.keys.length) {
                int n = ContainerHelpers.idealIntArraySize(this.size + 1);

                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
                System.arraycopy(this.values, 0, nvalues, 0, this.values.length);

                this.keys = nkeys;
                this.values = nvalues;
            }

            // Shifts the tail right by one to open slot i.
            if (this.size - i != 0) {
                System.arraycopy(this.keys, i, this.keys, i + 1, this.size - i);
                System.arraycopy(this.values, i, this.values, i + 1, this.size - i);
            }

            this.keys[i] = key;
            this.values[i] = value;
            this.size ++;
        }
    }

    public void delete(int key) {
        int i = ContainerHelpers.binarySearch(this.keys, this.size, key);

        if (i >= 0) {
            // A missing key or a repeated delete changes nothing.
            if (this.values[i] != DELETED) {
                this.values[i] = DELETED;
                this.garbage = true;
            }
        }
    }


    public int size() {
        if (garbage)
            compact();

        return this.size;
    }

    @SuppressWarnings("")
    public E valueAt(int index) {
        if (this.garbage) {
            this.compact();
        }

        return (E) this.values[index];
    }

    @Override
    public String toString() {
        if (this.size() <= 0) {
            return "{}";
        }

        // The buffer is sized at 28 characters per entry; size() above has already compacted.
        StringBuilder buffer = new StringBuilder(this.size * 28);
        buffer.append('{');
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = this.keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = this.valueAt(i);
            // A map that contains itself prints a placeholder instead of recursing without end.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
