/*
 * Shows the session's token names in sorted order in a plain list; tapping one stores that name in
 * the session and goes to the token tab.
 */
package com.lorrotro.lorrotro;

import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.lorrotro.lorrotro.data.InitializedModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the stored token names; the one picked becomes the current token.
 */
public class TokenListFragment extends Fragment {
    Application application = (Application) InitializedModel.getContext();
    InitializedModel app_session = ((InitializedModel) application);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final ListView root = (ListView) inflater.inflate(R.layout.fragment_token_list, container, false);
        // Sorting a copy leaves the session's own list in its order; natural String order is
        // case-sensitive, so "Work" sorts before "home".
        final List<String> tokens = new ArrayList<>(app_session.getTokenList());
        Collections.sort(tokens);
        root.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, tokens));
        root.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same sorted list the adapter shows, so the tapped row
                // and the stored name match.
                app_session.setTokenName(tokens.get(position));
                Navigation.findNavController(root).navigate(R.id.navigation_token);
            }
        });
        return root;
    }
}
