/*
 * Shows HomeMenuList items as rows inflated from menu_item_layout, filling title, subtitle and
 * icon, and passes row taps to a listener supplied by the caller. The constructor keeps the given
 * list reference, and getItemCount and onBindViewHolder read that same list.
 */
package com.telmelia.mepl.pressshopproduction.screens.submenu;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmelia.mepl.pressshopproduction.R;
import com.telmelia.mepl.pressshopproduction.model.HomeMenuList;

import java.util.List;

public class SubMenuAdapter extends RecyclerView.Adapter<SubMenuAdapter.ViewHolder> {

    private final List<HomeMenuList> menuItems;
    private final OnItemSelectedListener listener;

    /**
     * Implemented by the caller to receive the item whose row was tapped.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(HomeMenuList menu);
    }

    public SubMenuAdapter(List<HomeMenuList> menuItems, OnItemSelectedListener listener) {
        this.menuItems = menuItems;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView supplies a position from 0 to getItemCount() - 1, which indexes the stored
        // list directly.
        HomeMenuList menuItem = menuItems.get(position);
        holder.bind(menuItem);
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleTextView;
        private final TextView subtitleTextView;
        private final ImageView iconImageView;

        ViewHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.txt_header_naame);
            subtitleTextView = itemView.findViewById(R.id.txt_sub_title_naame);
            iconImageView = itemView.findViewById(R.id.iv_menu_icon);
        }

        void bind(HomeMenuList menuItem) {
            titleTextView.setText(menuItem.getTitle());
            subtitleTextView.setText(menuItem.getSubtitle());
            // The icon comes from the item's drawable resource id.
            iconImageView.setImageResource(menuItem.getIconResId()); // Set icon

            // The click listener is set again on every bind. A recycled row therefore reports the
            // item it currently shows, not the one it was created for.
            itemView.setOnClickListener(v -> listener.onItemSelected(menuItem));
        }
    }
}
