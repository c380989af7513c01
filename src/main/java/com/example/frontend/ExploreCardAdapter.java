/*
 * Keeps its own list of explore users and lets the caller replace it, append a page or drop one
 * card. Each of these sends the matching RecyclerView notification, so the pager only redraws what
 * changed. Binding fills a card with the name and optional reg number, branch and location lines,
 * hiding any line whose data is missing. It then shows either the photo through Glide or a tinted
 * fallback image. The message button passes the bound user to the OnMessageClickListener given at
 * construction.
 */
package com.example.frontend;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.frontend.data.entity.ExploreUserEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the explore ViewPager2 — each item is a profile card.
 */
public class ExploreCardAdapter extends RecyclerView.Adapter<ExploreCardAdapter.CardViewHolder> {

    /**
     * Called with the user the card was bound to when its message button is tapped.
     */
    public interface OnMessageClickListener {
        void onMessageClick(ExploreUserEntity user);
    }

    private final Context context;
    private final OnMessageClickListener listener;
    /**
     * Owned by the adapter; setUsers and addUsers copy entries in, so the caller's lists are never
     * held.
     */
    private final List<ExploreUserEntity> users = new ArrayList<>();
    private final int paddingPx;
    private final ColorStateList tintColor;

    public ExploreCardAdapter(Context context, OnMessageClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.paddingPx = (int) (24 * context.getResources().getDisplayMetrics().density);
        // Accent tint applied only to the fallback image when a user has no photo.
        this.tintColor = ContextCompat.getColorStateList(context, R.color.lyt_accent);
    }

    public void setUsers(List<ExploreUserEntity> newUsers) {
        // Clearing and then copying means the adapter shows exactly the given list, with no cards
        // left over from the old one.
        users.clear();
        users.addAll(newUsers);
        notifyDataSetChanged();
    }

    public void addUsers(List<ExploreUserEntity> moreUsers) {
        // The start position is read before appending, so the inserted range begins at the old
        // size; for example, 10 cards plus 5 new ones gives notifyItemRangeInserted(10, 5).
        int startPos = users.size();
        users.addAll(moreUsers);
        notifyItemRangeInserted(startPos, moreUsers.size());
    }

    /**
     * Removes the card at the given position, if it is in range.
     */
    public void removeAt(int position) {
        if (position >= 0 && position < users.size()) {
            users.remove(position);
            // Notifying a single removal shifts later cards up by one without rebinding the whole
            // list.
            notifyItemRemoved(position);
        }
    }

    /**
     * Returns null for an out-of-range position, so callers must check before using the result.
     */
    public ExploreUserEntity getUserAt(int position) {
        if (position >= 0 && position < users.size()) {
            return users.get(position);
        }
        return null;
    }

    @NonNull
    @Override
    public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_explore_card, parent, false);
        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
        ExploreUserEntity user = users.get(position);

        holder.tvName.setText(user.fullName);

        // Reg number
        if (user.regNo != null && !user.regNo.isEmpty()) {
            // A null or empty reg number hides the line, so a recycled card cannot show the
            // previous user's number.
            holder.tvRegNo.setText(user.regNo);
            holder.tvRegNo.setVisibility(View.VISIBLE);
        } else {
            holder.tvRegNo.setVisibility(View.GONE);
        }

        // Branch badge
        if (user.branch != null && !user.branch.isEmpty()) {
            holder.tvBranch.setText("🎓 " + user.branch);
            holder.tvBranch.setVisibility(View.VISIBLE);
        } else {
            holder.tvBranch.setVisibility(View.GONE);
        }

        // Location
        StringBuilder location = new StringBuilder();
        // City and state are joined with ", " only when both are present: "Pune" and "Maharashtra"
        // give "Pune, Maharashtra", while a state alone gives just "Maharashtra".
        if (user.city != null && !user.city.isEmpty()) location.append(user.city);
        if (user.state != null && !user.state.isEmpty()) {
            if (location.length() > 0) location.append(", ");
            location.append(user.state);
        }
        // An empty builder means neither part was present, so the whole location line is hidden.
        if (!location.toString().isEmpty()) {
            holder.tvLocation.setText("📍 " + location);
            holder.tvLocation.setVisibility(View.VISIBLE);
        } else {
            holder.tvLocation.setVisibility(View.GONE);
        }

        // Profile photo
        holder.ivPhoto.setImageTintList(null);
        // Visibility is reset on every bind because a recycled card may still be in fallback mode
        // from the previous user.
        holder.ivFallback.setVisibility(View.GONE);
        holder.ivPhoto.setVisibility(View.VISIBLE);
        if (user.profilePicUrl != null && !user.profilePicUrl.isEmpty()) {
            // The Glide load is skipped when the context is an Activity that has already been
            // destroyed. Any non-Activity context always loads.
            if (!(context instanceof Activity) || !((Activity) context).isDestroyed()) {
                // Shows a copy at 10% of full size first, then the full image, center-cropped to
                // fill the card.
                Glide.with(context)
                        .load(user.profilePicUrl)
                        .thumbnail(0.1f)
                        .centerCrop()
                        .into(holder.ivPhoto);
            }
        } else {
            // Without a URL, the photo view is hidden and the tinted fallback image takes its
            // place.
            holder.ivPhoto.setVisibility(View.GONE);
            holder.ivFallback.setVisibility(View.VISIBLE);
            holder.ivFallback.setImageTintList(tintColor);
        }

        // Swipe hint — only show on first card
        holder.tvSwipeHint.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        // Message Anonymously button
        holder.btnMessage.setOnClickListener(v -> {
            // The listener may be null, in which case the button does nothing.
            if (listener != null) {
                listener.onMessageClick(user);
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Caches the card's view lookups once per inflated card.
     */
    static class CardViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPhoto, ivFallback;
        TextView tvName, tvRegNo, tvBranch, tvLocation, tvSwipeHint;
        View btnMessage;

        CardViewHolder(@NonNull View itemView) {
            super(itemView);
            ivPhoto = itemView.findViewById(R.id.iv_explore_photo);
            ivFallback = itemView.findViewById(R.id.iv_explore_fallback);
            tvName = itemView.findViewById(R.id.tv_explore_name);
            tvRegNo = itemView.findViewById(R.id.tv_explore_reg_no);
            tvBranch = itemView.findViewById(R.id.tv_explore_branch);
            tvLocation = itemView.findViewById(R.id.tv_explore_location);
            tvSwipeHint = itemView.findViewById(R.id.tv_swipe_hint);
            btnMessage = itemView.findViewById(R.id.btn_message_anonymously);
        }
    }
}
