/*
 * Shows search results as rows in a RecyclerView and opens a user's profile when a row is tapped.
 * Each bound row shows name, registration number, an optional location line, an avatar or
 * placeholder icon, and a badge only when the connection status is "sent". Because RecyclerView
 * reuses row views, every optional view is set in both branches, so values from an earlier result
 * cannot remain. Tapping a row copies the result's fields into Intent extras whose keys
 * UserProfileActivity reads back.
 */
package com.example.frontend;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.frontend.models.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ViewHolder> {

    /**
     * setResults stores the caller's list itself rather than a copy, and addResults then appends
     * into that same list, so it must accept addAll.
     */
    private List<SearchResult> results = new ArrayList<>();
    private final Context context;
    /**
     * Placeholder padding of 10 dp in pixels, worked out once from screen density: density 2.0
     * gives 20 px, density 2.75 gives 27 after the int cast drops the fraction.
     */
    private final int paddingPx;

    public SearchResultAdapter(Context context) {
        this.context = context;
        this.paddingPx = (int) (context.getResources().getDisplayMetrics().density * 10);
    }

    public void setResults(List<SearchResult> newResults) {
        this.results = newResults;
        notifyDataSetChanged();
    }

    /**
     * Takes the old size as the insert position before appending: 20 rows plus 10 new ones signals
     * an insert of 10 at position 20, so only those rows are bound.
     */
    public void addResults(List<SearchResult> newResults) {
        int start = this.results.size();
        this.results.addAll(newResults);
        notifyItemRangeInserted(start, newResults.size());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_result, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SearchResult res = results.get(position);
        holder.tvName.setText(res.getFullName());
        holder.tvRegNo.setText(res.getRegNo());

        String loc = res.getLocationDisplay();
        if (!loc.isEmpty()) {
            holder.tvLocation.setText("📍 " + loc);
            holder.tvLocation.setVisibility(View.VISIBLE);
        } else {
            holder.tvLocation.setVisibility(View.GONE);
        }

        // A photo URL that is null or empty both fall back to the placeholder.
        if (res.getProfilePicUrl() != null && !res.getProfilePicUrl().isEmpty()) {
            // Removes the padding and tint that an earlier placeholder on this recycled view may
            // have left, so the photo fills the circle in its own colours.
            holder.ivAvatar.setPadding(0, 0, 0, 0);
            holder.ivAvatar.setImageTintList(null);
            Glide.with(context)
                    .load(res.getProfilePicUrl())
                    .circleCrop()
                    .into(holder.ivAvatar);
        } else {
            // Cancels a photo still loading for this recycled row, so it cannot replace the
            // placeholder later.
            Glide.with(context).clear(holder.ivAvatar);
            holder.ivAvatar.setImageResource(android.R.drawable.ic_menu_gallery);
            holder.ivAvatar.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            holder.ivAvatar.setImageTintList(
                    ContextCompat.getColorStateList(context, R.color.lyt_accent));
        }

        // Only the exact status "sent" shows the badge; a null status hides it without error
        // because equals is called on the literal.
        if ("sent".equals(res.getConnectionStatus())) {
            holder.tvStatusBadge.setText("🔵 Sent");
            holder.tvStatusBadge.setVisibility(View.VISIBLE);
        } else {
            holder.tvStatusBadge.setVisibility(View.GONE);
        }

        // The listener holds this position's result, and each bind replaces it, so a recycled row
        // never opens the profile of an earlier result.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, UserProfileActivity.class);
            intent.putExtra("user_id", res.getId());
            intent.putExtra("full_name", res.getFullName());
            intent.putExtra("reg_no", res.getRegNo());
            intent.putExtra("gender", res.getGender());
            intent.putExtra("branch", res.getBranch());
            intent.putExtra("state", res.getState());
            intent.putExtra("city", res.getCity());
            intent.putExtra("connection_status", res.getConnectionStatus());
            intent.putExtra("profile_pic_url", res.getProfilePicUrl());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    /**
     * Looks up the row's child views once, when the row is inflated, so binding does not search
     * the view tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvRegNo, tvLocation, tvStatusBadge;
        ImageView ivAvatar;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvRegNo = itemView.findViewById(R.id.tv_reg_no);
            tvLocation = itemView.findViewById(R.id.tv_location);
            tvStatusBadge = itemView.findViewById(R.id.tv_status_badge);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
        }
    }
}
