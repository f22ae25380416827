package com.ralromex.next.jenkinsplugin;

import com.ralromex.next.jenkinsplugin.util.RalroMexJenkinsModelUtils;

import hudson.model.Project;
import hudson.plugins.git.GitSCM;
import hudson.plugins.git.UserRemoteConfig;
import hudson.scm.SCM;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import jenkins.model.Jenkins;

import org.acegisecurity.Authentication;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import org.acegisecurity.userdetails.UserDetails;

import portal.PortalStandIn;

/**
 * Starts the portal stand-in and Jenkins once for all tests, and points the plug-in at the portal
 * before RalroMexJenkinsModelUtils reads its hosts.
 */
final class PortalFixture {

    static final PortalStandIn PORTAL;
    /** A portal remote, to be followed by the project's unix name. */
    static final String REMOTE;

    static {
        try {
            // This must be set before the first HTTPS connection, because the default SSLContext
            // reads the trust store only once.
            System.setProperty("javax.net.ssl.trustStore", PortalStandIn.KEYSTORE.getPath());
            // Port 0 takes any free port, and getPort tells which one.
            PORTAL = new PortalStandIn(0);
            new Jenkins(Files.createTempDirectory(Paths.get("target"), "jenkins-home").toFile(), "http://localhost:8080/");
            String host = "localhost:" + PORTAL.getPort();
            RalroMexSecurityRealm.DescriptorImpl.setBaseUrlAS(host);
            RalroMexSecurityRealm.DescriptorImpl.setBaseUrlNext(host);
            // The listener tests expect build output cut at 40 characters.
            RalroMexSecurityRealm.DescriptorImpl.setMaxChar(40);
            REMOTE = "https://" + host + "/git/";
            // This loads RalroMexJenkinsModelUtils now, after the hosts above are set; neither the
            // argument nor the result matters.
            RalroMexJenkinsModelUtils.getApiUrl("");
        } catch (Exception e) {
            // Any later use of this class then fails with NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    static Project<?, ?> job(String name, String remoteUrl, String credentialsId) {
        GitSCM git = new GitSCM(Collections.singletonList(new UserRemoteConfig(remoteUrl, credentialsId)));
        return new Project<>(name, Collections.<SCM>singletonList(git));
    }

    /** The Authentication that Jenkins builds for a portal user, whose password is NAME-pw. */
    static Authentication login(String username) {
        UserDetails user = new RalroMexSecurityRealm().authenticate(username, username + "-pw");
        return new UsernamePasswordAuthenticationToken(user, username + "-pw", user.getAuthorities());
    }
}
