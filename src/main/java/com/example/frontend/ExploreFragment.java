/*
 * Shows explore users as a swipeable ViewPager2 card stack backed by an ExploreViewModel scoped to
 * the host activity. onViewCreated wires up the adapter and a page callback that asks for more
 * users when the pager nears the end. It also adds observers that switch between the pager, the
 * empty state and a spinner, then requests the first page. Tapping message on a card checks the
 * daily rate limit and asks ChatViewModel to start a connection. On success it counts the request,
 * refreshes the partner profile, opens ChatActivity and removes that card.
 */
package com.example.frontend;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.example.frontend.data.entity.ExploreUserEntity;
import com.example.frontend.models.ConnectionInitiateResponse;
import com.example.frontend.repository.ConnectionRepository;
import com.example.frontend.utils.RateLimitUtil;
import com.example.frontend.viewmodel.ChatViewModel;
import com.example.frontend.viewmodel.ExploreViewModel;
import com.example.frontend.viewmodel.ProfileViewModel;

/**
 * Vertical swipe card stack for discovering anonymous users.
 */
public class ExploreFragment extends Fragment implements ExploreCardAdapter.OnMessageClickListener {

    private static final String TAG = "ExploreFragment";

    private ViewPager2 vpExplore;
    private LinearLayout emptyState;
    private ProgressBar progressBar;
    private ExploreCardAdapter adapter;
    private ExploreViewModel exploreViewModel;
    private ChatViewModel chatViewModel;
    private ProfileViewModel profileViewModel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_explore, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All three view models are scoped to the host activity, so they outlive this fragment's
        // view and are shared with anything else using the same activity.
        exploreViewModel = new ViewModelProvider(requireActivity()).get(ExploreViewModel.class);
        chatViewModel = new ViewModelProvider(requireActivity()).get(ChatViewModel.class);
        profileViewModel = new ViewModelProvider(requireActivity())
                .get(ProfileViewModel.class);

        vpExplore = view.findViewById(R.id.vp_explore);
        emptyState = view.findViewById(R.id.explore_empty_state);
        progressBar = view.findViewById(R.id.progress_explore);

        // Setup ViewPager2
        adapter = new ExploreCardAdapter(requireContext(), this);
        // The fragment itself is the message-click listener, so taps arrive in onMessageClick.
        vpExplore.setAdapter(adapter);
        // Register callback to detect the end of the list and trigger a new page fetch
        vpExplore.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // If we are near the end (e.g., 2 items left), load the next page
                if (position >= adapter.getItemCount() - 2) {
                    // With 10 cards, selecting position 8 or 9 requests the next page; with 2 or
                    // fewer cards even position 0 does. This fires on every qualifying selection,
                    // not just once per page.
                    exploreViewModel.loadNextPage();
                }
            }
        });

        // Observe explore users
        exploreViewModel.exploreUsers.observe(getViewLifecycleOwner(), users -> {
            // Each emission replaces the adapter's whole list; a null or empty list hides the
            // pager and shows the empty state instead.
            if (users != null && !users.isEmpty()) {
                adapter.setUsers(users);
                vpExplore.setVisibility(View.VISIBLE);
                emptyState.setVisibility(View.GONE);
            } else {
                vpExplore.setVisibility(View.GONE);
                emptyState.setVisibility(View.VISIBLE);
            }
        });

        // Observe loading
        exploreViewModel.isLoading.observe(getViewLifecycleOwner(), loading -> {
            // The spinner shows only while loading with no cards yet, so fetching a later page
            // never covers a stack the user is already swiping.
            if (loading != null && loading && adapter.getItemCount() == 0) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
                // This runs for every emission that hides the spinner, including loading == true
                // when cards already exist.
                exploreViewModel.onLoadingComplete();
            }
        });

        // Load first page
        exploreViewModel.loadFirstPage();
    }

    @Override
    public void onMessageClick(ExploreUserEntity user) {
        // Guards requireContext, which throws once the fragment is detached.
        if (!isAdded()) return;

        // The limit is checked before any network call, but the count is only raised in onSuccess,
        // so failed attempts do not use up the daily quota.
        if (!RateLimitUtil.canInitiate(requireContext())) {
            Toast.makeText(requireContext(),
                    "You've reached your daily limit of 5 requests! Make them count tomorrow. ⏳",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The callbacks may arrive after the user has left this screen, so each one checks isAdded
        // before touching the context.
        chatViewModel.initiateConnection(user.id, new ConnectionRepository.InitiateCallback() {
            @Override
            public void onSuccess(ConnectionInitiateResponse data) {
                if (!isAdded()) return;

                // Increment rate limit on success
                RateLimitUtil.incrementInitiateCount(requireContext());

                String connectionId = data.getConnectionId();
                // With no connection id, the profile refresh and the connection_id extra are both
                // skipped, and the chat opens with only the room id and name.
                if (connectionId != null) {
                    profileViewModel.refreshPartnerProfile(connectionId);
                }

                Intent intent = new Intent(requireContext(), ChatActivity.class);
                intent.putExtra("firebase_room_id", data.getFirebaseRoomId());
                intent.putExtra("receiver_name", user.fullName);
                if (connectionId != null) {
                    intent.putExtra("connection_id", connectionId);
                }
                // The card is removed after the chat is started, so the user goes on to the next
                // card when they return.
                startActivity(intent);

                // Remove this card after the user has opened the chat.
                exploreViewModel.removeUser(user.id);
            }

            @Override
            public void onFailure() {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Failed to initiate connection", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
