/*
 * Binds a list of blocked users to rows showing a name, a round profile picture and an Unblock
 * button, and forwards button taps to the listener its owner supplies. setUsers swaps in the
 * owner's list, and removeUser and indexOf then work on that same list. This keeps the owner's
 * lookup by user and the adapter's row positions in step.
 */
package com.example.frontend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.frontend.models.BlockedUserResponse;

import java.util.ArrayList;
import java.util.List;

public class BlockedUsersAdapter extends RecyclerView.Adapter<BlockedUsersAdapter.ViewHolder> {
    private final Context context;
    /**
     * Starts empty, so getItemCount is 0 and nothing is bound before setUsers is called.
     */
    private List<BlockedUserResponse> users = new ArrayList<>();
    private final OnUnblockClickListener unblockClickListener;

    public interface OnUnblockClickListener {
        void onUnblockClick(BlockedUserResponse user, int position);
    }

    public BlockedUsersAdapter(Context context, OnUnblockClickListener listener) {
        this.context = context;
        this.unblockClickListener = listener;
    }

    public void setUsers(List<BlockedUserResponse> users) {
        // The caller's list is kept as is, not copied, so removeUser later changes that same list.
        this.users = users;
        // Rebinds every row, because the new list may differ in any position.
        notifyDataSetChanged();
    }

    public void removeUser(int position) {
        // Out-of-range positions are ignored. For example, indexOf returns -1 for a user already
        // removed, and removing that user again does nothing.
        if (position >= 0 && position < users.size()) {
            users.remove(position);
            // Only the removed row is reported, so the rows below it move up one place with
            // animation.
            notifyItemRemoved(position);
        }
    }

    /** The user's current row, or -1 once removed; earlier removals shift it up. */
    public int indexOf(BlockedUserResponse user) {
        // List.indexOf compares with equals; the user handed out by onBindViewHolder is the list's
        // own element, so it is found until it is removed.
        return users.indexOf(user);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_blocked_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BlockedUserResponse user = users.get(position);
        holder.tvName.setText(user.getFullName());
        
        // Load profile picture if available
        if (user.getProfilePicUrl() != null && !user.getProfilePicUrl().isEmpty()) {
            Glide.with(context)
                    .load(user.getProfilePicUrl())
                    .circleCrop()
                    .into(holder.ivProfile);
        } else {
            // A recycled holder may still show, or still be loading, an earlier user's picture, so
            // that load is cancelled and the placeholder is set explicitly.
            Glide.with(context).clear(holder.ivProfile);
            holder.ivProfile.setImageResource(android.R.drawable.ic_menu_gallery);
        }

        // The listener is replaced on each bind, so a recycled holder reports the user it is
        // showing now.
        holder.btnUnblock.setOnClickListener(v -> {
            if (unblockClickListener != null) {
                // The position is read when the button is tapped, not when the row is bound, and
                // it can be RecyclerView.NO_POSITION (-1) while the row is being removed.
                unblockClickListener.onUnblockClick(user, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Looks up the three child views once per inflated row so that binding does no findViewById
     * calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivProfile;
        TextView tvName;
        Button btnUnblock;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivProfile = itemView.findViewById(R.id.iv_blocked_profile);
            tvName = itemView.findViewById(R.id.tv_blocked_name);
            btnUnblock = itemView.findViewById(R.id.btn_unblock);
        }
    }
}
