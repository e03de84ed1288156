/*
 * Stores elements in a plain List while ModifiableObservableListBase turns add, set and remove
 * into change notifications. The list passed to the constructor is used directly, not copied, so
 * changes made to it from outside this object fire no events.
 */
package com.prilelia.desktop.foundation;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ModifiableObservableListBase;

/**
 * An ObservableList that can be backed by an ordinary list.
 */
public class ObservableBackedList<T> extends ModifiableObservableListBase<T> {

    private List<T> items;

    public ObservableBackedList() {
        items = new ArrayList<T>();
    }

    public ObservableBackedList(List<T> items) {
        this.items = items;
    }

    @Override
    public T get(int i) {
        return items.get(i);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    protected void doAdd(int i, T t) {
        items.add(i, t);
    }

    @Override
    protected T doSet(int i, T t) {
        return items.set(i, t);
    }

    @Override
    protected T doRemove(int i) {
        return items.remove(i);
    }
}
