/*
 * Shows past sessions in a vertical RecyclerView. The fragment only sets up the layout manager and
 * a HistorySessionAdapter, which handles everything the rows do.
 */
package com.torrafen.sharpshottrainer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torrafen.sharpshottrainer.R;
import com.torrafen.sharpshottrainer.adapters.HistorySessionAdapter;

/**
 * The past sessions section. The adapter opens and deletes sessions itself.
 */
public class HistoryFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        RecyclerView recycler = view.findViewById(R.id.recyclerHistory);
        // A RecyclerView lays out no rows without a layout manager, so this line is needed for any
        // session to appear.
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(new HistorySessionAdapter(getContext()));
        return view;
    }
}
