/*
 * A RecyclerView that installs a vertical list layout when it is inflated.
 */
package com.fennodex.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that lays its items out in a vertical list by itself, so callers only set the
 * adapter.
 */
public class RecyclerViewPlus extends RecyclerView {
    public RecyclerViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set in the constructor, so a layout manager is in place before any adapter is attached.
        setLayoutManager(new LinearLayoutManager(context));
    }
}
