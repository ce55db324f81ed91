/*
 * Hands a spinner a caller-owned list of strings, inflating each row from the given layout
 * resource through ArrayAdapter's standard row handling.
 */
package com.talrovel.client.common.activities.ui.fastscrollspinner;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Adapter of the names shown by a spinner. It shows the given list itself, so a change to the list
 * shows after notifyDataSetChanged.
 */
public class FastScrollSpinnerAdapter extends ArrayAdapter<String> {

    public FastScrollSpinnerAdapter(Context context, int resource, List<String> names) {
        super(context, resource, names);
    }
}
