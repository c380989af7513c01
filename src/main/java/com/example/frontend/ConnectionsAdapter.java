/*
 * Lists the user's chat connections as rows showing the partner's name, avatar and unread count,
 * and opens ChatActivity when a row is tapped. setConnections swaps in a whole new list and
 * redraws every row. Because rows are recycled, each bind first resets the avatar's tint and
 * padding, then either loads the photo with Glide or shows an inset, tinted placeholder. The tap
 * handler passes the row's room id, partner name, connection id, disabled flag and picture URL to
 * the chat screen as extras.
 */
package com.example.frontend;

import android.content.Context;
import android.content.Intent;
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
import com.example.frontend.data.entity.ConnectionEntity;

import java.util.ArrayList;
import java.util.List;

public class ConnectionsAdapter extends RecyclerView.Adapter<ConnectionsAdapter.ViewHolder> {

    /**
     * setConnections stores the caller's list itself rather than a copy, so later edits to that
     * list only appear after another notify. It must not be null, since getItemCount calls size()
     * on it.
     */
    private List<ConnectionEntity> connections = new ArrayList<>();
    private final Context context;
    private final int paddingPx;
    private final ColorStateList tintColor;

    public ConnectionsAdapter(Context context) {
        this.context = context;
        // Converts 10 dp to pixels for the placeholder inset; for example, density 2.0 gives 20
        // px, and the cast drops fractions, so 1.5 × 10 gives 15.
        this.paddingPx = (int) (10 * context.getResources().getDisplayMetrics().density);
        this.tintColor = ContextCompat.getColorStateList(context, R.color.lyt_accent);
    }

    public void setConnections(List<ConnectionEntity> connections) {
        this.connections = connections;
        // Rebinds every visible row with no item animations, since the new list may differ at any
        // position.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_recent_chat, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ConnectionEntity connection = connections.get(position);

        holder.tvName.setText(connection.otherUserName);

        // Avatar
        holder.ivProfile.setImageTintList(null);
        // Padding (and the tint cleared just above) are reset on every bind, because a recycled
        // row may still carry the placeholder's inset and tint from an earlier connection.
        holder.ivProfile.setPadding(0, 0, 0, 0);
        // A null URL and an empty URL both fall through to the placeholder branch.
        if (connection.otherUserProfilePicUrl != null && !connection.otherUserProfilePicUrl.isEmpty()) {
            Glide.with(context)
                    .load(connection.otherUserProfilePicUrl)
                    .circleCrop()
                    .into(holder.ivProfile);
        } else {
            // The placeholder icon is inset and tinted with the accent colour. A photo is instead
            // drawn edge to edge and untinted. A photo still loading for this recycled row is
            // cancelled first, so it cannot replace the placeholder later.
            Glide.with(context).clear(holder.ivProfile);
            holder.ivProfile.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            holder.ivProfile.setImageResource(android.R.drawable.ic_menu_myplaces);
            holder.ivProfile.setImageTintList(tintColor);
        }

        // Click to open chat
        holder.itemView.setOnClickListener(v -> {
            // The listener captures this bind's connection, so rebinding a recycled row replaces
            // it with the new row's data.
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("firebase_room_id", connection.firebaseRoomId);
            intent.putExtra("receiver_name", connection.otherUserName);
            intent.putExtra("connection_id", connection.id);
            intent.putExtra("is_chat_disabled", connection.isChatDisabled);
            intent.putExtra("receiver_profile_pic", connection.otherUserProfilePicUrl);
            context.startActivity(intent);
        });

        // Unread Badge
        if (connection.unreadCount > 0) {
            holder.tvUnreadBadge.setVisibility(View.VISIBLE);
            // Counts above 99 are capped for display: 150 shows "99+" and 7 shows "7". A zero or
            // negative count hides the badge below.
            holder.tvUnreadBadge.setText(connection.unreadCount > 99 ? "99+" : String.valueOf(connection.unreadCount));
        } else {
            holder.tvUnreadBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return connections.size();
    }

    /**
     * Looks up the row's views once when the row is inflated, so later binds reuse them instead of
     * searching the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivProfile;
        TextView tvName, tvPreview, tvUnreadBadge;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivProfile = itemView.findViewById(R.id.iv_recent_chat_profile);
            tvName = itemView.findViewById(R.id.tv_recent_chat_name);
            tvPreview = itemView.findViewById(R.id.tv_recent_chat_preview);
            tvUnreadBadge = itemView.findViewById(R.id.tv_unread_badge);
        }
    }
}
