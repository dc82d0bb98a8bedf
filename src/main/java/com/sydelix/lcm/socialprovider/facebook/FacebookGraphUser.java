package com.sydelix.lcm.socialprovider.facebook;

import com.facebook.AccessToken;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Facebook profile of the logged-in user, as sent to the server as the social info.
 */
public class FacebookGraphUser {

    private final AccessToken accessToken;
    private final String id;
    private final String birthday;
    private final String name;
    private final String gender;
    private final String link;
    private final String locale;

    public FacebookGraphUser(AccessToken accessToken, String id, String birthday, String name, String gender,
            String link, String locale) {
        this.accessToken = accessToken;
        this.id = id;
        this.birthday = birthday;
        this.name = name;
        this.gender = gender;
        this.link = link;
        this.locale = locale;
    }

    /**
     * The id goes under "userId", which User reads as the social account.
     */
    public JSONObject toJson() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("userId", id);
        map.put("accessToken", accessToken.getToken());
        map.put("birthday", birthday);
        map.put("name", name);
        map.put("gender", gender);
        map.put("link", link);
        map.put("locale", locale);
        return new JSONObject(map);
    }
}
