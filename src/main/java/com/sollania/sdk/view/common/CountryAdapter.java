/*
 * Holds the country names in the platform's single-choice row layout, along with the checked row's
 * index that CountryPickerDialog pre-selects.
 */
package com.sollania.sdk.view.common;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The country names as single-choice rows, with the one that is selected now.
 */
public class CountryAdapter extends ArrayAdapter<String> {

    public final int selectedIndex;

    public CountryAdapter(Context context, String[] names, int selectedIndex) {
        super(context, android.R.layout.simple_list_item_single_choice, names);
        this.selectedIndex = selectedIndex;
    }

}
