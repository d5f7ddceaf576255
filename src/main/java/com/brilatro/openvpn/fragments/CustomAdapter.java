/*
 * Adapts two parallel lists, flag drawable ids and country names, to custom_spinner_items rows.
 * The row count comes from the country list, so the flag list must be at least as long. A row view
 * passed back by the framework is reused instead of inflated.
 */
package com.brilatro.openvpn.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilatro.openvpn.R;

import java.util.ArrayList;

// Rows of servers: the flag and the country
public class CustomAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<Integer> flags;
    private final ArrayList<String> countries;

    public CustomAdapter(Context context, ArrayList<Integer> flags, ArrayList<String> countries) {
        this.inflater = LayoutInflater.from(context);
        this.flags = flags;
        this.countries = countries;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int i) {
        return countries.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position also serves as the id, so ids hold only while the lists stay unchanged.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.custom_spinner_items, viewGroup, false);
        }
        ((ImageView) view.findViewById(R.id.imageView)).setImageResource(flags.get(i));
        ((TextView) view.findViewById(R.id.textView)).setText(countries.get(i));
        return view;
    }
}
