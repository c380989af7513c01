/*
 * Lists the user's connections, or shows an empty state with a button that opens SearchActivity
 * when there are none. The ChatViewModel is taken from the host activity, so other fragments of
 * that activity share it. The list is observed with the view's lifecycle and refreshed when the
 * view is created and again on every resume.
 */
package com.example.frontend;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.frontend.viewmodel.ChatViewModel;

public class ChatsFragment extends Fragment {

    private static final String TAG = "ChatsFragment";

    private ChatViewModel chatViewModel;
    private RecyclerView rvRecentChats;
    private LinearLayout emptyState;
    private ConnectionsAdapter connectionsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chats, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With activity scope, the connections outlive this fragment's view being destroyed and
        // recreated.
        chatViewModel = new ViewModelProvider(requireActivity()).get(ChatViewModel.class);

        rvRecentChats = view.findViewById(R.id.rv_recent_chats);
        emptyState = view.findViewById(R.id.empty_state);

        rvRecentChats.setLayoutManager(new LinearLayoutManager(requireContext()));
        connectionsAdapter = new ConnectionsAdapter(requireContext());
        rvRecentChats.setAdapter(connectionsAdapter);

        // Search button in empty state
        View btnStartSearch = view.findViewById(R.id.btn_start_search);
        btnStartSearch.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), SearchActivity.class);
            startActivity(intent);
        });

        // Observe connections
        chatViewModel.connections.observe(getViewLifecycleOwner(), connections -> {
            if (connections == null || connections.isEmpty()) {
                rvRecentChats.setVisibility(View.GONE);
                emptyState.setVisibility(View.VISIBLE);
            } else {
                emptyState.setVisibility(View.GONE);
                rvRecentChats.setVisibility(View.VISIBLE);
                connectionsAdapter.setConnections(connections);
            }
        });

        // Refresh list
        chatViewModel.refreshConnections();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guards a resume before onViewCreated has assigned the view model; on first display, this
        // refresh follows the one already made in onViewCreated.
        if (chatViewModel != null) {
            chatViewModel.refreshConnections();
        }
    }
}
