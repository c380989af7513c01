/*
 * Renders a list of chat messages as left- or right-aligned bubbles, deciding each message's side
 * by comparing its sender with the user ID given at construction. Callers supply the whole list
 * through setMessages and may register one long-click listener. On each bind, onBindViewHolder
 * resets every view property it touches, because holders are reused for other rows. It then
 * delegates colors, alignment and delivery ticks to styleBubble. Timestamps get a relative label
 * from formatTimestamp, using three formatters shared by all binds.
 */
package com.example.frontend;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.frontend.data.entity.ChatMessageEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

    /**
     * Holds the caller's list itself, not a copy, so changes to it stay unseen until setMessages
     * or another notify call.
     */
    private List<ChatMessageEntity> messages = new ArrayList<>();
    private final String currentUserId;
    private OnMessageLongClickListener longClickListener;

    /**
     * Each formatter takes the device locale once, at construction, and is reused for every bound
     * row.
     */
    private final SimpleDateFormat timeOnlyFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
    private final SimpleDateFormat dateThisYearFormat = new SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault());
    private final SimpleDateFormat dateFullFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());

    public ChatAdapter(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    /**
     * Picks the shortest label that is still unambiguous. A message from today shows only the
     * time. One from the previous calendar day gets "Yesterday, " plus the time. One from earlier
     * in the current year gets day, month and time. Anything older also gets the year.
     */
    private String formatTimestamp(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar messageCal = Calendar.getInstance();
        messageCal.setTime(date);

        if (now.get(Calendar.YEAR) == messageCal.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == messageCal.get(Calendar.DAY_OF_YEAR)) {
            return timeOnlyFormat.format(date);
        }

        // Rolling back one day also moves the year when needed, so on the first day of a year a
        // message from the last day of the prior year still reads as yesterday.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (yesterday.get(Calendar.YEAR) == messageCal.get(Calendar.YEAR) &&
            yesterday.get(Calendar.DAY_OF_YEAR) == messageCal.get(Calendar.DAY_OF_YEAR)) {
            return "Yesterday, " + timeOnlyFormat.format(date);
        }

        if (now.get(Calendar.YEAR) == messageCal.get(Calendar.YEAR)) {
            return dateThisYearFormat.format(date);
        }

        return dateFullFormat.format(date);
    }

    public interface OnMessageLongClickListener {
        void onMessageLongClick(ChatMessageEntity message, boolean isSentByMe, View bubble);
    }

    public void setOnMessageLongClickListener(OnMessageLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * Passing null makes the next getItemCount call throw, because size() is called on the field
     * directly.
     */
    public void setMessages(List<ChatMessageEntity> newMessages) {
        this.messages = newMessages;
        // Rebinds every visible row, since the adapter cannot tell which items changed.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat_message, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatMessageEntity msg = messages.get(position);
        // A null senderId counts as received, so such messages go on the left.
        boolean isSentByMe = msg.senderId != null && msg.senderId.equals(currentUserId);

        // Handle deleted state
        if (msg.isDeleted) {
            // Deleted rows reset typeface and alpha here, and the normal path below restores them,
            // because a reused holder may carry the other state.
            holder.tvText.setText("🚫 This message was deleted");
            holder.tvText.setTypeface(null, android.graphics.Typeface.ITALIC);
            holder.tvText.setAlpha(0.6f);
            holder.tvEdited.setVisibility(View.GONE);
            holder.tvTime.setVisibility(View.GONE);
            holder.ivStatus.setVisibility(View.GONE);

            styleBubble(holder, isSentByMe, msg);
            // Clears the listener left by a previous non-deleted message in this holder, so a
            // deleted row gives no context menu.
            holder.bubbleContainer.setOnLongClickListener(null);
            holder.bubbleContainer.setClickable(false);
            return;
        }

        holder.tvText.setText(msg.text);
        holder.tvText.setTypeface(null, android.graphics.Typeface.NORMAL);
        holder.tvText.setAlpha(1f);

        // Show "edited" label
        if (msg.isEdited) {
            holder.tvEdited.setVisibility(View.VISIBLE);
        } else {
            holder.tvEdited.setVisibility(View.GONE);
        }

        // Show formatted timestamp
        if (msg.timestampMillis > 0) {
            holder.tvTime.setText(formatTimestamp(new Date(msg.timestampMillis)));
            holder.tvTime.setVisibility(View.VISIBLE);
        } else {
            holder.tvTime.setVisibility(View.GONE);
        }

        styleBubble(holder, isSentByMe, msg);

        // Long-click for context menu
        holder.bubbleContainer.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                longClickListener.onMessageLongClick(msg, isSentByMe, holder.bubbleContainer);
            }
            return true;
        });
    }

    /**
     * Relies on msg.isDeleted to skip the ticks. The deleted branch of onBindViewHolder has
     * already hidden ivStatus, so it stays hidden.
     */
    private void styleBubble(ViewHolder holder, boolean isSentByMe, ChatMessageEntity msg) {
        // The cast requires the bubble's parent to be a LinearLayout; any other parent layout
        // throws ClassCastException here.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.bubbleContainer.getLayoutParams();
        if (isSentByMe) {
            params.gravity = Gravity.END;
            holder.bubbleContainer.setLayoutParams(params);
            holder.bubbleContainer.setBackgroundResource(R.drawable.bg_chat_bubble_sent);
            holder.tvText.setTextColor(holder.itemView.getResources().getColor(android.R.color.white));
            holder.tvTime.setTextColor(0xBBFFFFFF); // semi-transparent white
            holder.tvEdited.setTextColor(0x99FFFFFF);

            // Show delivery status for sent messages
            if (!msg.isDeleted) {
                holder.ivStatus.setVisibility(View.VISIBLE);
                // "read" gives green double ticks and "delivered" gives pale double ticks. Any
                // other status, including null, falls to a single tick.
                if ("read".equals(msg.status)) {
                    holder.ivStatus.setImageResource(R.drawable.ic_tick_double);
                    holder.ivStatus.setColorFilter(0xFF42F575); // Green ticks
                } else if ("delivered".equals(msg.status)) {
                    holder.ivStatus.setImageResource(R.drawable.ic_tick_double);
                    holder.ivStatus.setColorFilter(0xBBFFFFFF); // Semi-transparent white ticks
                } else {
                    holder.ivStatus.setImageResource(R.drawable.ic_tick_single);
                    holder.ivStatus.setColorFilter(0xBBFFFFFF);
                }
            }
        } else {
            params.gravity = Gravity.START;
            holder.bubbleContainer.setLayoutParams(params);
            holder.bubbleContainer.setBackgroundResource(R.drawable.bg_chat_bubble_received);
            holder.tvText.setTextColor(holder.itemView.getResources().getColor(android.R.color.white));
            holder.tvTime.setTextColor(0xFF999999);
            holder.tvEdited.setTextColor(0xFF777777);
            holder.ivStatus.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Looks up the row's views once per inflated layout, so binds reuse these references instead
     * of searching the view tree.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout bubbleContainer;
        TextView tvText;
        TextView tvTime;
        TextView tvEdited;
        ImageView ivStatus;

        ViewHolder(View itemView) {
            super(itemView);
            bubbleContainer = itemView.findViewById(R.id.chat_bubble_container);
            tvText = itemView.findViewById(R.id.tv_chat_message_text);
            tvTime = itemView.findViewById(R.id.tv_chat_message_time);
            tvEdited = itemView.findViewById(R.id.tv_chat_message_edited);
            ivStatus = itemView.findViewById(R.id.iv_message_status);
        }
    }
}
