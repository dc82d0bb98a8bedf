package com.sydelix.lcm.sdk.user;

import com.google.gson.Gson;

/**
 * One user id (lid) of the store account, as listed by getAllUserIds. getLid() is the id that
 * switchUser takes.
 */
public class IdBean {
    private String lid;

    public static IdBean parseFromJson(String jsonData) {
        return new Gson().fromJson(jsonData, IdBean.class);
    }

    public String getLid() {
        return lid;
    }
}
