/*
 * Launcher screen. It lays out a two-column grid whose cells are the entries of SCREENS plus one
 * store cell at the end, and loads each cell's icon with Glide. A click starts the screen at that
 * position or opens the store link. SCREENS and TITLES are parallel arrays indexed by cell
 * position, so they must keep the same length and order.
 */
package com.ixdato.roqya.Sheikhs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/** The app's start: a grid with a cell for each player screen and one for the store link. */
public class MainActivity extends Activity {

    /**
     * The order here is the order of the cells, and entry i is labelled with TITLES[i].
     */
    static final Class<?>[] SCREENS = {
        Audioplayer_1602932028_7a4d715ae1.class,
        Audioplayer_1602932029_e358bdc69d.class,
        Audioplayer_1602932029_41066fb343.class,
        Audioplayer_1602932030_2832559ea1.class,
        Audioplayer_1602932030_b327ed18e8.class,
        Audioplayer_1602932031_0cba397f81.class,
        Audioplayer_1602932032_ac42f56f2e.class,
        Audioplayer_1602932032_9c2a58a1cc.class,
    };
    static final int[] TITLES = {
        R.string.Audioplayer_1602932028_7a4d715ae1_title,
        R.string.Audioplayer_1602932029_e358bdc69d_title,
        R.string.Audioplayer_1602932029_41066fb343_title,
        R.string.Audioplayer_1602932030_2832559ea1_title,
        R.string.Audioplayer_1602932030_b327ed18e8_title,
        R.string.Audioplayer_1602932031_0cba397f81_title,
        R.string.Audioplayer_1602932032_ac42f56f2e_title,
        R.string.Audioplayer_1602932032_9c2a58a1cc_title,
    };
    /**
     * Two cells per row: the eight players fill four rows and the store cell starts a fifth.
     */
    static final int SPAN_COUNT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        RecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        grid.setAdapter(new CellAdapter());
    }

    /** Opens the player screen of the cell, or the store link from the last cell. */
    void open(int position) {
        // With eight screens, positions 0 to 7 start a player and position 8 opens the store.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new GoogleplayLink().runIntent(this);
        }
    }

    final class CellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.launcher_cell, parent, false);
            // An anonymous holder is enough because each bind looks its views up by id.
            return new RecyclerView.ViewHolder(cell) { };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // Only the position equal to SCREENS.length is the store cell, so TITLES is indexed
            // only below that length.
            boolean store = position == SCREENS.length;
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(store ? R.string.store_link : TITLES[position]);
            Glide.with(MainActivity.this).load(store ? R.drawable.store_icon : R.drawable.player_icon)
                    .into((ImageView) holder.itemView.findViewById(R.id.icon));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the cell is clicked rather than captured at bind
                    // time, so it follows the cell if it moves.
                    open(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            // One more than the screens, for the store cell.
            return SCREENS.length + 1;
        }
    }
}
