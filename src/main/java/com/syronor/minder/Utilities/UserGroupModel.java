package com.syronor.minder.Utilities;

import java.util.List;

// Information about a list of UserInfoModel objects and a group name.
public class UserGroupModel {
    public final String Name;
    /**
     * Members is kept as passed, not copied; final fixes only the reference.
     */
    public final List<UserInfoModel> Members;

    public UserGroupModel(String name, List<UserInfoModel> members) {
        this.Name = name;
        this.Members = members;
    }
}
