/*
 * Authenticates Jenkins logins against the RalroMex API and holds the plugin's global settings. A
 * login posts the username and password to the usersession endpoint. A 200 reply yields a
 * SessionHash, which is wrapped in RalroMexUserDetails and later used in place of the password
 * when that object fetches permissions. The descriptor keeps each setting twice: instance fields
 * persisted through load() and save(), and static copies that other classes read through static
 * getters with defaults.
 */
package com.ralromex.next.jenkinsplugin;

import com.ralromex.next.jenkinsplugin.model.RalroMexUserDetails;
import com.ralromex.next.jenkinsplugin.util.RalroMexJenkinsModelUtils;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.security.AbstractPasswordBasedSecurityRealm;
import hudson.security.GroupDetails;
import hudson.security.SecurityRealm;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.acegisecurity.AuthenticationException;
import org.acegisecurity.AuthenticationServiceException;
import org.acegisecurity.userdetails.UserDetails;
import org.acegisecurity.userdetails.UsernameNotFoundException;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.StaplerRequest;
import org.springframework.dao.DataAccessException;

public class RalroMexSecurityRealm extends AbstractPasswordBasedSecurityRealm {
    private static Logger LOGGER = Logger.getLogger(RalroMexSecurityRealm.class.getName());
    /**
     * Shared by every login; with cookie management disabled, no cookie store is kept between
     * requests.
     */
    private static final HttpClient HTTP_CLIENT = HttpClients.custom()
            .disableCookieManagement()
            .build();

    @DataBoundConstructor
    public RalroMexSecurityRealm() {
    }

    @Override
    protected UserDetails authenticate(String username, String password) throws AuthenticationException {
        try {
            // An empty password is replaced by a fixed non-empty value, so the request is still
            // sent and the server decides. A null password throws here instead and becomes a
            // failed login through the catch below.
            if (password.equals("")) {
                LOGGER.log(Level.INFO, "No password entered by " + username);
                password = "bad\npassword";

            }
            // Unirest keeps one process-wide client, so the cookie-less client is installed again
            // before each login request.
            Unirest.setHttpClient(HTTP_CLIENT);
            // The request path is usersession/<username> with an empty form body, and the
            // credentials are passed to post separately.
            HttpResponse<String> response = RalroMexJenkinsModelUtils.post(RalroMexJenkinsModelUtils.getApiUrl("usersession/" + username), new HashMap<String, String>(), username, password);
            LOGGER.log(Level.INFO, "Post usersession for user " + username + " response code: " + response.getStatus());

            if (200 == response.getStatus()) {
                LOGGER.log(Level.FINEST, username + " got a 200");
                JSONObject o = new JSONObject(response.getBody());
                LOGGER.log(Level.FINEST, username + " got the JSONObject");
                // getString throws if SessionHash is absent, and the catch turns that into a
                // failed login.
                String sessionHash = o.getString("SessionHash");
                LOGGER.log(Level.FINEST, username + " found SessionHash");

                // The session hash goes into the password field, which getAuthorities later sends
                // instead of the real password.
                RalroMexUserDetails user = new RalroMexUserDetails(username, sessionHash);
                LOGGER.log(Level.FINEST, username + " user created. Logging in.");
                return user;
            } else {
                LOGGER.log(Level.INFO, "Non-200 response for " + username + ": " + response.getStatus());
                // This exception is caught just below and wrapped again, so callers always get the
                // "Unable to process" message with the original as its cause.
                throw new AuthenticationServiceException("Invalid authentication for username: " + username);
            }

        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred when authorizing " + username + ": " + e.getMessage());
            throw new AuthenticationServiceException("Unable to process authentication for username: " + username, e);
        }
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException {
        // Lookup by name alone is refused for every user; user details come only from
        // authenticate.
        throw new UsernameNotFoundException("Not supported");
    }

    @Override
    public GroupDetails loadGroupByGroupname(String groupName) throws UsernameNotFoundException, DataAccessException {
        // No lookup is made: any group name is accepted and echoed back.
        return new GroupDetails() {
            @Override
            public String getName() {
                return groupName;
            }
        };
    }

    @Extension
    public static final class DescriptorImpl extends Descriptor<SecurityRealm> {

        /**
         * Static copies read through the static getters. Jenkins persists descriptor instance
         * fields, so the constructor and configure copy values into these.
         */
        private static Boolean enableRun;
        private static Boolean enableStart;
        private static Boolean enableItem;
        private static String baseUrlAS;
        private static String baseUrlNext;
        private static Integer maxChar;

        /**
         * Persisted copies of the same settings, filled by load() and written by configure before
         * save().
         */
        private Boolean enableRunNS;
        private Boolean enableStartNS;
        private Boolean enableItemNS;
        private String baseUrlASNS;
        private String baseUrlNextNS;
        private Integer maxCharNS;

        public DescriptorImpl() {
            // load() fills the NS fields from the saved configuration, and copying them makes the
            // stored values visible to the static getters. With nothing saved they stay null, and
            // the getters fall back to their defaults.
            load();
            enableRun = enableRunNS;
            enableStart = enableStartNS;
            enableItem = enableItemNS;
            baseUrlAS = baseUrlASNS;
            baseUrlNext = baseUrlNextNS;
            maxChar = maxCharNS;
        }

        /**
         * Returns 5000 when nothing has been loaded or set.
         */
        public static Integer getMaxChar() {
            if(maxChar == null)
                return 5000;
            return maxChar;
        }

        /**
         * Like the other setters, this changes only the static copy; the NS field is untouched, so
         * save() does not store the value.
         */
        public static void setMaxChar(Integer maxChar) {
            DescriptorImpl.maxChar = maxChar;
        }

        public static Boolean getEnableRun() {
            // Null means never configured, which counts as enabled; the start and item flags
            // follow the same rule.
            if (enableRun == null)
                return true;
            return enableRun;
        }

        public static void setEnableRun(Boolean enableRun) {
            DescriptorImpl.enableRun = enableRun;
        }

        public static Boolean getEnableStart() {
            if (enableStart == null)
                return true;
            return enableStart;
        }

        public static void setEnableStart(Boolean enableStart) {
            DescriptorImpl.enableStart = enableStart;
        }

        public static Boolean getEnableItem() {
            if (enableItem == null)
                return true;
            return enableItem;
        }

        public static void setEnableItem(Boolean enableItem) {
            DescriptorImpl.enableItem = enableItem;
        }

        public static String getBaseUrlAS() {
            if (baseUrlAS == null)
                return "portal.example";
            return baseUrlAS;
        }

        public static void setBaseUrlAS(String baseUrlAS) {
            DescriptorImpl.baseUrlAS = baseUrlAS;
        }

        public static String getBaseUrlNext() {
            if (baseUrlNext == null)
                return "beta.portal.example";
            return baseUrlNext;
        }

        public static void setBaseUrlNext(String baseUrlNext) {
            DescriptorImpl.baseUrlNext = baseUrlNext;
        }

        @Override
        public boolean configure(StaplerRequest req, net.sf.json.JSONObject formData) throws FormException {
            // Set instance variables
            req.bindParameters(this);

            // Every setting is read from the "ralromex" sub-object of the submitted form; a
            // missing key throws before save() runs.
            net.sf.json.JSONObject ralromexData = formData.getJSONObject("ralromex");
            enableRun = ralromexData.getBoolean("enableRun");
            enableStart = ralromexData.getBoolean("enableStart");
            enableItem = ralromexData.getBoolean("enableItem");
            baseUrlAS = ralromexData.getString("baseUrlAS");
            baseUrlNext = ralromexData.getString("baseUrlNext");
            maxChar = ralromexData.getInt("maxChar");

            // The same values go into the persisted fields, so save() stores them for the next
            // load().
            enableRunNS = ralromexData.getBoolean("enableRun");
            enableStartNS = ralromexData.getBoolean("enableStart");
            enableItemNS = ralromexData.getBoolean("enableItem");
            baseUrlASNS = ralromexData.getString("baseUrlAS");
            baseUrlNextNS = ralromexData.getString("baseUrlNext");
            maxCharNS = ralromexData.getInt("maxChar");
            save();

            return super.configure(req, formData);
        }

        @Override
        public String getDisplayName() {
            return "RalroMex";
        }
    }
}
