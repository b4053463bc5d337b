/*
 * Keeps QaComment objects in insertion order so callers can append them, read them by position, or
 * iterate over them.
 */
package com.wellalin.traffic.qa;

import java.util.ArrayList;
import java.util.Iterator;

public class QaCommentList implements Iterable<QaComment> {

    private ArrayList<QaComment> data = new ArrayList<QaComment>();

    public QaComment get(int i) {
        return data.get(i);
    }

    public void add(QaComment v) {
        data.add(v);
    }

    /**
     * Appends all of the other list's comments after the existing ones, in their order; both lists
     * then refer to the same comment objects.
     */
    public void add(QaCommentList a) {
        data.addAll(a.data);
    }

    public int size() {
        return data.size();
    }

    @Override
    public Iterator<QaComment> iterator() {
        return data.iterator();
    }
}
