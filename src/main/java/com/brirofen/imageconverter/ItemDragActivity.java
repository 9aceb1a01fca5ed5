/*
 * Lets the user reorder and trim a list of strings received in the "mAppList" extra. onCreate
 * copies the extra into mAppList and builds a RecyclerView in code, whose adapter shows each entry
 * through getDisplayName. The touch callback edits mAppList in place as rows are dragged or
 * swiped, and finish packs the list into the result.
 */
package com.brirofen.imageconverter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

/**
 * Edits the list of chosen images (file paths, below Android 11): drag a row to move it, swipe it
 * away to remove it. Closing the screen (back or up) returns the list as "mListView" with
 * RESULT_OK.
 */
public class ItemDragActivity extends AppCompatActivity {
    /**
     * The working copy that the adapter, the touch callback and finish all share; onCreate always
     * sets it, to an empty list when no extra came.
     */
    ArrayList<String> mAppList;
    RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;

    /**
     * Drags go up and down only; a swipe in either direction removes the row.
     */
    final ItemTouchHelper.Callback mTouchCallback = new ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            int from = source.getAdapterPosition();
            int to = target.getAdapterPosition();
            // Remove then insert moves one element and shifts the ones between: moving 0 to 2 in
            // [a, b, c] gives [b, c, a]. The list changes before notifyItemMoved so that rebinding
            // sees the new order.
            mAppList.add(to, mAppList.remove(from));
            mAdapter.notifyItemMoved(from, to);
            // True tells ItemTouchHelper that the move was made, so it keeps calling onMove as the
            // drag passes further rows.
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            int position = holder.getAdapterPosition();
            // The entry is removed before the notice, so getItemCount already reports one less
            // when the adapter asks.
            mAppList.remove(position);
            mAdapter.notifyItemRemoved(position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // A copy: the editor's changes reach the caller only as its result
        ArrayList<String> appList = getIntent().getStringArrayListExtra("mAppList");
        mAppList = appList == null ? new ArrayList<String>() : new ArrayList<String>(appList);
        mAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                // ViewHolder is abstract, so an empty subclass is needed; the row's root is the
                // TextView that onBindViewHolder fills.
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(getDisplayName(mAppList.get(position)));
            }

            @Override
            public int getItemCount() {
                return mAppList.size();
            }
        };
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        new ItemTouchHelper(mTouchCallback).attachToRecyclerView(recyclerView);
        setContentView(recyclerView);
    }

    /** The name that a row shows: the file name of a path. */
    String getDisplayName(String entry) {
        // File.getName keeps only what follows the last separator, so "/sdcard/b.jpg" shows as
        // "b.jpg".
        return new File(entry).getName();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // The result is set here rather than in the up handler, so every way of closing hands back
        // the current list, even when nothing was changed.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("mListView", mAppList));
        super.finish();
    }
}
