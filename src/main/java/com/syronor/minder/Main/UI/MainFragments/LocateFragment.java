/*
 * Shows user groups and their members in an expandable, searchable list and opens UserLocationUI
 * for a tapped member that has a location. onCreateView first binds the list to the static
 * userGroups, then fetches the groups from the server on a background executor. When the reply
 * holds at least one group, it replaces both the field and the adapter on the UI thread. Typing in
 * the search box runs the adapter's filter and expands or collapses every group; expandAll and
 * collapseAll read the adapter field, so they act on whichever adapter was set last.
 */
package com.syronor.minder.Main.UI.MainFragments;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.syronor.minder.Communication.UI.UserLocationUI;
import com.syronor.minder.Main.UI.Listeners.CloseFragmentOnClickListener;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.API.APIResponse;
import com.syronor.minder.Utilities.Connection.WebConnect;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.Utilities.UserGroupModel;
import com.syronor.minder.Utilities.UserInfoModel;
import com.syronor.utilities.loggerUtility.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocateFragment extends Fragment {
    /**
     * Static, so it outlives this fragment: a reopened screen first shows the groups of the last
     * successful fetch, or nothing before any fetch has succeeded.
     */
    private static ArrayList<UserGroupModel> userGroups = new ArrayList<>();
    private ExpandableListView expandableListView;
    private LocateExpandableListAdapter adapter;
    /**
     * Kept for the background fetch, which needs a context for WebConnect and Settings and the
     * activity for runOnUiThread.
     */
    private Activity baseContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //get view from current activity
        View root = inflater.inflate(R.layout.fragment_locate, container, false);
        baseContext = getActivity();

        if (baseContext != null) {
            //assign close button event
            Button btnFragmentCloseButton = root.findViewById(R.id.fragment_locate_close_button);
            btnFragmentCloseButton.setOnClickListener(new CloseFragmentOnClickListener(baseContext));

            //find search view and set up its search properties
            SearchView searchView = root.findViewById(R.id.locate_searchview);
            SetupSearchView(searchView);

            //get expandable list view and set its adapter
            expandableListView = root.findViewById(R.id.locate_expandable_listview);
            adapter = new LocateExpandableListAdapter(userGroups);
            expandableListView.setAdapter(adapter);

            // Positions index straight into userGroups. A member with a null location gets a
            // toast, one with an empty location string gets nothing, and returning false leaves
            // the click marked as not handled.
            expandableListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
                UserInfoModel user = userGroups.get(groupPosition).Members.get(childPosition);
                if (user != null) {
                    if (user.LastKnownLocation != null) {
                        if (!user.LastKnownLocation.isEmpty()) {
                            Intent intent = new Intent(getActivity(), UserLocationUI.class);
                            Gson gson = new Gson();
                            // The whole member goes to the map screen as JSON under the MapUser
                            // extra.
                            String userString = gson.toJson(user);
                            intent.putExtra("MapUser", userString);
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(baseContext, "User has no location associated with him.", Toast.LENGTH_LONG).show();
                    }
                }
                return false;
            });

            // The fetch runs off the main thread, since the network call would block it.
            ExecutorService service = Executors.newSingleThreadExecutor();
            service.submit(() -> {
                try {
                    Logger.LogDebug("Fetching user groups.");
                    Gson gson = new Gson();
                    APIResponse response = new WebConnect(baseContext, new Settings(baseContext).getServerAddress()).GetUserGroups();
                    if (response.Success) {
                        // TypeToken keeps the generic element type that erasure would lose; Gson
                        // builds an ArrayList for a List type, which the assignment to ArrayList
                        // relies on.
                        Type type = new TypeToken<List<UserGroupModel>>(){}.getType();
                        ArrayList<UserGroupModel> groups = gson.fromJson(response.Data, type);


                        //if there are groups, display along with child users
                        if (groups != null) {
                            // An empty or null result keeps the current list and adapter. The
                            // field and the adapter change together on the UI thread, as the
                            // member clicks read the field and views may only be touched there.
                            if (groups.size() != 0) {
                                baseContext.runOnUiThread(() -> {
                                    userGroups = groups;
                                    adapter = new LocateExpandableListAdapter(userGroups);
                                    expandableListView.setAdapter(adapter);
                                });
                            }
                        }
                    } else {
                        Logger.LogError("Failed to get user groups.");
                    }
                } catch (Exception ex) {
                    // Any exception, whether from the network call or from parsing, is only
                    // logged, and the list keeps what it showed.
                    Logger.LogError("Error on fetching user groups.", ex);
                }
            });
        }

        return root;
    }

    /**
     * Ties the search view to the activity's searchable configuration and replaces its icons, hint
     * and colours; it does nothing while the fragment has no activity.
     */
    private void SetupSearchView(SearchView searchView) {
        if (getActivity() != null) {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(searchableInfo);

            searchView.setOnQueryTextListener(
                    new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextChange(String newText) {
                            //return false if not handling the query, passing it off to searchable
                            if (adapter != null) {
                                // An empty query collapses every group, and any other text expands
                                // every group so that matching members inside them are shown.
                                adapter.getFilter().filter(newText);
                                if (newText.isEmpty()) {
                                    //collapse the list
                                    collapseAll();
                                } else {
                                    //expand the list
                                    expandAll();
                                }
                            }

                            return false;
                        }

                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // Returning false lets the search view perform its default submit
                            // action.
                            return false;
                        }
                    }
            );

            //find the imageview
            ImageView iconMagnifier = searchView.findViewById(R.id.search_button);
            ImageView iconCloser = searchView.findViewById(R.id.search_close_btn);
            iconMagnifier.setImageDrawable(ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_menu_search));
            iconCloser.setImageDrawable(ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_menu_close_clear_cancel));

            SearchView.SearchAutoComplete textView = searchView.findViewById(R.id.search_src_text);
            textView.setHint(getResources().getString(R.string.SearchText));
            textView.setHintTextColor(baseContext.getColor(R.color.Font));
            textView.setTextColor(baseContext.getColor(android.R.color.white));
        }
    }

    /**
     * Converts density-independent pixels to pixels, adding 0.5 before the cast to round to
     * nearest: 3 dips at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 pixels, where plain truncation
     * would give 4.
     */
    public int GetPixelFromDips(float dips) {
        return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Walks every group the current adapter reports; collapseAll below does the reverse.
     */
    private void expandAll() {
        int count = adapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            expandableListView.expandGroup(i);
        }
    }

    private void collapseAll() {
        int count = adapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            expandableListView.collapseGroup(i);
        }
    }
}
