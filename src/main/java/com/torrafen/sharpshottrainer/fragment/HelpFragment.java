/*
 * Shows the help topics by inflating the help layout and attaching a HelpTopicsAdapter to its
 * list. The fragment adds no click handling of its own.
 */
package com.torrafen.sharpshottrainer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.torrafen.sharpshottrainer.R;
import com.torrafen.sharpshottrainer.adapters.HelpTopicsAdapter;

/**
 * The help section: the list of help topics.
 */
public class HelpFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        ((ListView)view.findViewById(R.id.listHelpTopics)).setAdapter(new HelpTopicsAdapter(getContext()));
        return view;
    }
}
