/*
 * Keeps a LinkedList in ascending order. Single additions go to the slot Collections.binarySearch
 * reports, using the comparator or natural ordering when it is null; larger batches are appended
 * and then sorted.
 */
package cn.evvinix.run.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class SortedList<T> extends LinkedList<T> {

    private Comparator<? super T> comparator = null;

    public SortedList() {
        super();
    }

    public SortedList(
            Comparator<? super T> comparator) {
        this.comparator = comparator;
    }

    public int insertSorted(T value) {
        int index = Collections.binarySearch(this, value, comparator);
        // A miss encodes the slot as -(slot) - 1, which is decoded here. A hit inserts at the
        // index of the equal element that was found.
        if (index <= -1) {
            index = -index - 1;
        }
        super.add(index, value);
        return index;
    }

    @Override
    public boolean add(T value) {
        int index = Collections.binarySearch(this, value, comparator);
        super.add(index > -1 ? index : -index - 1, value);
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends T> values) {
        boolean changed = false;
        // Batches of more than 4 are appended and sorted once; smaller ones are inserted one by
        // one.
        if (values.size() > 4) {
            changed = super.addAll(values);
            Collections.sort(this, comparator);
        } else
            for (T value : values)
                changed |= add(value);
        return changed;
    }
}
