/*
 * Checks the portal login of RalroMexSecurityRealm: the authorities it grants, refused passwords,
 * and the settings form of its descriptor. Settings posted to one DescriptorImpl must come back in
 * a new one after the static values are cleared.
 */
package com.ralromex.next.jenkinsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralromex.next.jenkinsplugin.model.RalroMexUserDetails;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.stream.Collectors;

import net.sf.json.JSONObject;

import org.acegisecurity.AuthenticationServiceException;
import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.userdetails.UserDetails;
import org.junit.Test;
import org.kohsuke.stapler.StaplerRequest;

public class RalroMexSecurityRealmTest {

    private final RalroMexSecurityRealm realm = new RalroMexSecurityRealm();

    static {
        // The portal and Jenkins are up before the plug-in's classes load
        PortalFixture.PORTAL.getPort();
    }

    @Test
    public void loginGivesTheHighestItemOfEachProject() {
        // bob's password follows the fixture rule NAME-pw.
        UserDetails user = realm.authenticate("bob", "bob-pw");

        assertTrue(user instanceof RalroMexUserDetails);
        // Each authority is "PROJECT:LEVEL", with one entry per project. Sorting makes the check
        // independent of the order the realm returns them in.
        assertEquals(Arrays.asList("demo:0", "tools:1"), Arrays.stream(user.getAuthorities())
                .map(GrantedAuthority::getAuthority).sorted().collect(Collectors.toList()));
    }

    @Test
    public void wrongOrEmptyPasswordIsRefused() {
        // A wrong password and an empty password must both fail with
        // AuthenticationServiceException, not with some other exception.
        assertThrows(AuthenticationServiceException.class, () -> realm.authenticate("bob", "wrong"));
        assertThrows(AuthenticationServiceException.class, () -> realm.authenticate("bob", ""));
    }

    @Test
    public void savedSettingsComeBackInANewDescriptor() throws Exception {
        JSONObject form = new JSONObject();
        form.put("enableRun", false);
        form.put("enableStart", true);
        form.put("enableItem", true);
        form.put("baseUrlAS", "git.example");
        form.put("baseUrlNext", "api.example");
        form.put("maxChar", 123);
        JSONObject formData = new JSONObject();
        formData.put("ralromex", form);
        // Every request method returns null, so only the form data can carry the settings.
        StaplerRequest request = (StaplerRequest) Proxy.newProxyInstance(StaplerRequest.class.getClassLoader(),
                new Class[] {StaplerRequest.class}, (proxy, method, arguments) -> null);
        // The assertions below hold only if configure persists these values and a new
        // DescriptorImpl reloads them.
        new RalroMexSecurityRealm.DescriptorImpl().configure(request, formData);

        // As in a new process, where only the saved settings hold these
        RalroMexSecurityRealm.DescriptorImpl.setEnableRun(null);
        RalroMexSecurityRealm.DescriptorImpl.setBaseUrlNext(null);
        RalroMexSecurityRealm.DescriptorImpl.setMaxChar(null);
        // The new descriptor is built only for its side effect of reloading the saved settings.
        new RalroMexSecurityRealm.DescriptorImpl();

        // Values that were saved but never cleared, such as baseUrlAS, are not checked here.
        assertFalse(RalroMexSecurityRealm.DescriptorImpl.getEnableRun());
        assertEquals("api.example", RalroMexSecurityRealm.DescriptorImpl.getBaseUrlNext());
        assertEquals(Integer.valueOf(123), RalroMexSecurityRealm.DescriptorImpl.getMaxChar());
    }
}
