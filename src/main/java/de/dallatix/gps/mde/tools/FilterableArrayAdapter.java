/*
 * Array adapter that keeps its items in two lists of its own: mOriginalValues holds everything
 * added and mItems the currently visible subset. getCount and getItem read mItems. The filter
 * tests mOriginalValues and replaces mItems with the result. Matching is a case-insensitive
 * substring test on toString, so the filter "ab" keeps "Abc" and "cab".
 */
package de.dallatix.gps.mde.tools;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class FilterableArrayAdapter<T> extends ArrayAdapter<T> {

    private final ArrayList<T> mOriginalValues;
    private FilterableArrayAdapter<T>.CustomArrayFilter mFilter;
    private ArrayList<T> mItems;

    public FilterableArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);

        mItems = new ArrayList<>();
        mOriginalValues = new ArrayList<>();
    }

    /**
     * Each object goes through the overridden add, so both lists receive it; the superclass is
     * given no objects.
     */
    public FilterableArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource);

        int size = objects.length;
        mItems = new ArrayList<>(size);
        mOriginalValues = new ArrayList<>(size);

        for(T s : objects) {
            add(s);
        }
    }

    @Override
    @SafeVarargs
    public final void addAll(T... items){
        mItems.addAll(Arrays.asList(items));
        mOriginalValues.addAll(Arrays.asList(items));
    }

    @Override
    public void addAll(Collection<? extends T> collection) {

        mItems.addAll(collection);
        mOriginalValues.addAll(collection);
    }

    @Override
    public void add(T object) {
        mItems.add(object);
        mOriginalValues.add(object);
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new CustomArrayFilter();
        }
        return mFilter;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    private class CustomArrayFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // An empty or null constraint yields a copy of all items rather than mOriginalValues
            // itself. If the two lists were the same object, add would insert every item twice.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<T> list = new ArrayList<>(mOriginalValues);
                results.values = list;
                results.count = list.size();
            } else {
                ArrayList<T> filteredItems = new ArrayList<>();
                String filter = prefix.toString().toLowerCase();

                int count = mOriginalValues.size();
                for (int i = 0; i < count; i++) {
                    T item = mOriginalValues.get(i);
                    if (item.toString().toLowerCase().contains(filter)) {
                        filteredItems.add(item);
                    }
                }

                results.values = filteredItems;
                results.count = filteredItems.size();
            }
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            /* update the visible items to represent the results */
            mItems = (ArrayList<T>) results.values;
            notifyDataSetChanged();
        }
    }
}
