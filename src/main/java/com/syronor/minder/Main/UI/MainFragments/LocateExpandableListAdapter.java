/*
 * Shows user groups as expandable rows, with each group's member names as child rows, and filters
 * groups by a search string. groupModelList is the list the view reads; publishResults empties and
 * refills it in place. originalList is a copy taken in the constructor and is the source for every
 * filter pass. Filtering keeps or drops whole groups, and a kept group always shows all of its
 * members.
 */
package com.syronor.minder.Main.UI.MainFragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.syronor.minder.R;
import com.syronor.minder.Utilities.UserGroupModel;
import com.syronor.minder.Utilities.UserInfoModel;

import java.util.ArrayList;
import java.util.List;

public class LocateExpandableListAdapter extends BaseExpandableListAdapter implements Filterable  {

    /**
     * Holds the same ArrayList the caller passed in, so publishResults clearing and refilling it
     * also changes the caller's list.
     */
    private final List<UserGroupModel> groupModelList;
    /**
     * Snapshot taken once; groups added to the caller's list later are not seen by the filter.
     */
    private final List<UserGroupModel> originalList;

    public LocateExpandableListAdapter(ArrayList<UserGroupModel> UserGroupList) {
        this.groupModelList = UserGroupList;
        this.originalList = new ArrayList<>(UserGroupList);
    }

    @Override
    public int getGroupCount() {
        return groupModelList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groupModelList.get(groupPosition).Members.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupModelList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groupModelList.get(groupPosition).Members.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are the positions themselves, so after filtering the same id can refer to a
        // different group, and child ids repeat across groups.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is supplied and inflates only when convertView is null.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.locate_expandable_group_item, parent, false);
        }

        TextView parentTv = convertView.findViewById(R.id.locate_expandable_group_textView);
        parentTv.setText(((UserGroupModel) getGroup(groupPosition)).Name);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.locate_expandable_user_item, parent, false);
        }

        TextView childTv = convertView.findViewById(R.id.locate_expandable_user_textView);
        childTv.setText(((UserInfoModel) getChild(groupPosition, childPosition)).Name);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Matching is case-insensitive because both the query and the compared names are
                // lower-cased before contains.
                String charString = charSequence.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();

                if(charString.length() > 0) {
                    List<UserGroupModel> filteredList = new ArrayList<>();

                    // The test runs inside the member loop, so a group with no members is never
                    // kept even when its name matches. Example: query "ops" against group "Ops
                    // Team" with zero members gives no result. Several matching members add the
                    // group once, and groups keep originalList order.
                    for(UserGroupModel group : originalList) {
                        for(UserInfoModel user : group.Members) {
                            if(group.Name.toLowerCase().contains(charString) || user.Name.toLowerCase().contains(charString) || user.Username.toLowerCase().contains(charString)) {
                                if(!filteredList.contains(group)) {
                                    filteredList.add(group);
                                }
                            }
                        }
                    }
                    filterResults.values = filteredList;
                    filterResults.count = filteredList.size();
                }
                else {
                    // An empty query restores the full snapshot taken at construction.
                    filterResults.values = originalList;
                    filterResults.count = originalList.size();
                }

                return filterResults;

            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                groupModelList.clear();
                // Copies the result into groupModelList; notifyDataSetChanged then redraws the
                // list from it.
                groupModelList.addAll((List<UserGroupModel>) filterResults.values);
                notifyDataSetChanged();
            }
        };
    }
}
