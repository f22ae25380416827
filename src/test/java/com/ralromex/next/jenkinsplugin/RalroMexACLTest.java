package com.ralromex.next.jenkinsplugin;

import static com.ralromex.next.jenkinsplugin.PortalFixture.login;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hudson.model.Project;
import hudson.security.ACL;
import hudson.security.AuthorizationStrategy;
import hudson.security.Permission;

import jenkins.model.Jenkins;

import org.acegisecurity.Authentication;
import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.GrantedAuthorityImpl;
import org.acegisecurity.providers.anonymous.AnonymousAuthenticationToken;
import org.junit.Test;

public class RalroMexACLTest {

    private static final AuthorizationStrategy STRATEGY = new RalroMexAuthorizationStrategy();
    /**
     * The remote ends in "demo", so the portal project of this job is demo.
     */
    private static final Project<?, ?> DEMO = PortalFixture.job("demo", PortalFixture.REMOTE + "demo", "ralromex");

    @Test
    public void eachLevelOnAPortalJobGetsItsRights() {
        ACL acl = STRATEGY.getACL(DEMO);

        // Each user in turn gains the next right: alice reads, bob also updates, carol also
        // configures.
        assertTrue(acl.hasPermission(login("alice"), Permission.READ));
        assertFalse(acl.hasPermission(login("alice"), Permission.UPDATE));
        assertTrue(acl.hasPermission(login("bob"), Permission.UPDATE));
        assertFalse(acl.hasPermission(login("bob"), Permission.CONFIGURE));
        assertTrue(acl.hasPermission(login("carol"), Permission.CONFIGURE));
    }

    @Test
    public void systemAndSiteAdminMayDoEverything() {
        for (ACL acl : new ACL[] {STRATEGY.getRootACL(), STRATEGY.getACL(DEMO)}) {
            // ACL.SYSTEM and root both hold ADMINISTER on the root ACL as well as on the job ACL.
            assertTrue(acl.hasPermission(ACL.SYSTEM, Jenkins.ADMINISTER));
            assertTrue(acl.hasPermission(login("root"), Jenkins.ADMINISTER));
        }
    }

    @Test
    public void onTheRootOnlyProjectAdminsCreateAndTheRestRead() {
        ACL root = STRATEGY.getRootACL();
        Authentication carol = login("carol");

        // Carol can configure demo but cannot create on the root, so job rights do not carry over
        // to the root.
        assertTrue(root.hasPermission(login("dave"), Permission.CREATE));
        assertFalse(root.hasPermission(carol, Permission.CREATE));
        assertTrue(root.hasPermission(carol, Jenkins.READ));
        assertFalse(root.hasPermission(carol, Permission.CONFIGURE));
    }

    @Test
    public void userWithoutAnItemForTheProjectAndAnonymousAreRefused() {
        ACL acl = STRATEGY.getACL(DEMO);
        Authentication anonymous = new AnonymousAuthenticationToken("anonymous", "anonymous",
                new GrantedAuthority[] {new GrantedAuthorityImpl("anonymous")});

        // Erin logs in but has no item for demo, so she gets not even READ.
        assertFalse(acl.hasPermission(login("erin"), Permission.READ));
        assertFalse(acl.hasPermission(anonymous, Permission.READ));
    }

    @Test
    public void jobWithoutAPortalRemoteIsForProjectAdminsOnly() {
        // This remote does not lie under the portal's /git/ path.
        ACL acl = STRATEGY.getACL(PortalFixture.job("mirror", "https://git.example/demo", "ralromex"));

        // Dave, who may create on the root, can read this job, while carol, who configures demo,
        // cannot.
        assertTrue(acl.hasPermission(login("dave"), Permission.READ));
        assertFalse(acl.hasPermission(login("carol"), Permission.READ));
    }
}
