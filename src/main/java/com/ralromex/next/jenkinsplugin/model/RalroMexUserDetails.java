/*
 * Represents a logged-in RalroMex user whose password field holds the session hash from login.
 * Each getAuthorities call asks the API for the user's permissions. It turns the returned items
 * into "unixName:value" authorities, the strings RalroMexACL splits on the colon. Account state
 * checks always report an active account.
 */
package com.ralromex.next.jenkinsplugin.model;

import com.ralromex.next.jenkinsplugin.util.RalroMexJenkinsModelUtils;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.userdetails.UserDetails;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RalroMexUserDetails implements UserDetails {
    private static Logger LOGGER = Logger.getLogger(RalroMexUserDetails.class.getName());
    private final String SCM_SECTION = "scm";
    private final String SITE_ADMIN_SECTION = "siteadmin";
    private final String PROJECT_ADMIN_SECTION = "projectadmin";
    String username;
    String password;

    public RalroMexUserDetails(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public GrantedAuthority[] getAuthorities() {
        try {
            // Queried on every call with no caching; the stored session hash is sent as the
            // password.
            HttpResponse<JsonNode> response = RalroMexJenkinsModelUtils.get(RalroMexJenkinsModelUtils.getApiUrl("user/" + username + "/permissions?section=" + SCM_SECTION), username, password);
            if (200 == response.getStatus()) {
                JSONObject o = response.getBody().getObject();
                JSONArray items = o.getJSONArray("items");
                LOGGER.log(Level.FINER, "Unparsed permissions for " + username + ": " + items.toString());
                return getAuthorities(items);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Failed to get permissions for " + username);
        }
        // A non-200 reply or any failure yields no authorities, so the user holds no levels in
        // RalroMexACL.
        return new GrantedAuthority[0];
    }

    public GrantedAuthority[] getAuthorities(JSONArray items) throws JSONException {
        ArrayList<String> permissions = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Only items in the scm, projectadmin and siteadmin sections are kept; others are
            // skipped.
            if (item.getString("section").equals(SCM_SECTION)
                    || item.getString("section").equals(PROJECT_ADMIN_SECTION)
                    || item.getString("section").equals(SITE_ADMIN_SECTION)) {
                boolean add = true;
                // Keeps one entry per unixName, holding the highest value. For example, items
                // foo=0 then foo=1 replace "foo:0" with "foo:1", while in the opposite order the
                // later 0 is dropped.
                for (int j = 0; j < permissions.size(); j++) {
                    String[] next = permissions.get(j).split(":");
                    if (!next[0].equals(item.getString("unixName"))) {
                        continue;
                    } else if (Integer.parseInt(next[1]) >= item.getInt("value")) {
                        add = false;
                    } else {
                        // The old entry is removed and add stays true, so the higher value is
                        // appended at the end of the list.
                        permissions.remove(j);
                    }
                    // Names are unique in the list, so the first match settles the item.
                    break;
                }
                if (add) {
                    permissions.add(item.getString("unixName")
                            + ":" + item.getInt("value"));
                }
            }
        }
        GrantedAuthority[] auth = new GrantedAuthority[permissions.size()];

        for (int i = 0; i < permissions.size(); i++) {
            // Copied into a final local so each anonymous authority captures its own string.
            final String authority = permissions.get(i);
            LOGGER.log(Level.FINE, "Parsed permission for " + username + ": " + authority);
            auth[i] = new GrantedAuthority() {

                @Override
                public String getAuthority() {
                    return authority;
                }
            };
        }
        return auth;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getUsername() {
        return username;
    }

    /**
     * No expiry, lock or disabled state is tracked; all four checks report true.
     */
    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
