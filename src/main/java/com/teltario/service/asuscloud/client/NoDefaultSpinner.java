/*
 * Wraps every adapter so that position 0 is a prompt row and the real items move down by one. It
 * also wraps the selection listener so that positions and ids are translated back to the wrapped
 * adapter's. Because a Spinner selects position 0 by default, the prompt shows until the user
 * picks.
 */
package com.teltario.service.asuscloud.client;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * A Spinner that selects nothing until the user picks: it shows its prompt first, and its listener
 * hears positions of the adapter it was given (the prompt counts as nothing selected).
 */
public class NoDefaultSpinner extends Spinner {

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // A null adapter is passed on as null rather than wrapped.
        super.setAdapter(adapter == null ? null : new PromptAdapter(adapter));
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(listener == null ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the prompt row is reported as nothing selected.
                if (position == 0) {
                    listener.onNothingSelected(parent);
                } else {
                    // Shifts the position back by one and takes the id from the wrapped adapter.
                    // For example, with three items, spinner position 2 becomes position 1. The
                    // cast holds because setAdapter wraps every non-null adapter.
                    listener.onItemSelected(parent, view, position - 1, ((PromptAdapter) getAdapter()).adapter.getItemId(position - 1));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    private class PromptAdapter extends BaseAdapter {
        private final SpinnerAdapter adapter;

        PromptAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            // One extra row for the prompt, so an empty adapter still gives a count of 1.
            return adapter.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? getPrompt() : adapter.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            // Ids are spinner positions, which is why the listener looks up the real id in the
            // wrapped adapter.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The prompt row reuses the wrapped adapter's first row view, or a new TextView when
            // the adapter is empty, and puts the prompt text in it when it is a TextView.
            return position == 0 ? prompt(adapter.getCount() == 0 ? new TextView(getContext()) : adapter.getView(0, convertView, parent)) : adapter.getView(position - 1, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return position == 0 ? prompt(adapter.getCount() == 0 ? new TextView(getContext()) : adapter.getDropDownView(0, convertView, parent)) : adapter.getDropDownView(position - 1, convertView, parent);
        }

        private View prompt(View view) {
            if (view instanceof TextView) {
                ((TextView) view).setText(getPrompt());
            }
            return view;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
