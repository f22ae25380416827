package com.ralromex.next.jenkinsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.UsernamePasswordCredentials;

import hudson.model.Project;
import hudson.model.Result;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.model.listeners.ItemListener;
import hudson.model.listeners.RunListener;
import hudson.util.Secret;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jenkins.model.Jenkins;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import portal.PortalStandIn;

public class RalroMexListenersTest {

    private static final PortalStandIn PORTAL = PortalFixture.PORTAL;

    private final ItemListener itemListener = new RalroMexItemListener();
    private final RunListener<Run> runListener = new RalroMexRunListener<>();
    private final TaskListener listener = () -> System.out;

    /**
     * This runs before each test, so each test sees an empty posts list and a store holding only
     * carol's credential.
     */
    @Before
    public void reset() {
        PORTAL.posts.clear();
        CredentialsProvider.STORE.clear();
        CredentialsProvider.STORE.add(new UsernamePasswordCredentials("ralromex", "carol", new Secret("carol-pw")));
        RalroMexSecurityRealm.DescriptorImpl.setEnableItem(true);
        RalroMexSecurityRealm.DescriptorImpl.setEnableStart(true);
        RalroMexSecurityRealm.DescriptorImpl.setEnableRun(true);
    }

    /**
     * The remote path "demo" and the credential id "ralromex" both match the fixture, so the
     * listeners can find a user and a project.
     */
    private static Project<?, ?> demoJob(String name) {
        return PortalFixture.job(name, PortalFixture.REMOTE + "demo", "ralromex");
    }

    /**
     * Returns the "fields" object of the post at the given index, counting from 0.
     */
    private static JSONObject fields(int post) {
        return PORTAL.posts.get(post).getJSONObject("fields");
    }

    /** As Jenkins does for a changed job and one of its builds. */
    private void fireAll(Project<?, ?> job, Run<?, ?> run) {
        itemListener.onUpdated(job);
        runListener.onStarted(run, listener);
        runListener.onCompleted(run, listener);
    }

    @Test
    public void updatePostsTheActivityWithTheProjectId() {
        itemListener.onUpdated(demoJob("site"));

        assertEquals(1, PORTAL.posts.size());
        assertEquals("activitylog", PORTAL.posts.get(0).getString("route"));
        // The post is sent as carol, the user of the credential that the job's remote names.
        assertEquals("carol", PORTAL.posts.get(0).getString("user"));
        assertEquals("Jenkins job site has been modified", fields(0).getString("description"));
        assertEquals("7", fields(0).getString("project"));
    }

    @Test
    public void startPostsTheActivity() {
        runListener.onStarted(new Run<>(demoJob("site"), 2, Result.SUCCESS), listener);

        assertEquals(1, PORTAL.posts.size());
        assertEquals("Jenkins job site, build 2 started", fields(0).getString("description"));
        // The start post carries the project id under refId, not under project.
        assertEquals("7", fields(0).getString("refId"));
    }

    @Test
    public void finishedBuildPostsItsLogAndChangelogWithoutAnnotationsCutAtMaxChar() throws Exception {
        // The build folder follows the layout jobs/NAME/builds/NUMBER under the Jenkins home,
        // which the Run stub reports as JENKINS_HOME.
        File build = new File(Jenkins.getInstance().getRootDir(), "jobs/site/builds/3");
        build.mkdirs();
        // The part between ESC[8m and ESC[0m is a hidden annotation and must not appear in
        // buildOutput.
        Files.write(new File(build, "log").toPath(),
                "Started\n\u001b[8mha:AAAA\u001b[0mBuilding the site and its docs\nFinished: FAILURE\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(build, "changelog.xml").toPath(), "<log>Fix the docs</log>".getBytes(StandardCharsets.UTF_8));
        Project<?, ?> job = demoJob("site");
        // Setting a display name checks that jobName comes from the job's name, not from its
        // display name.
        job.setDisplayName("The site");

        runListener.onCompleted(new Run<>(job, 3, Result.FAILURE), listener);

        assertEquals(1, PORTAL.posts.size());
        assertEquals("build", PORTAL.posts.get(0).getString("route"));
        JSONObject fields = fields(0);
        assertEquals("site", fields.getString("jobName"));
        // The job URL is the Jenkins root URL followed by job/site/.
        assertEquals("http://localhost:8080/job/site/", fields.getString("jobUrl"));
        assertEquals("demo", fields.getString("project"));
        assertEquals("FAILURE", fields.getString("buildResult"));
        assertEquals("3", fields.getString("buildNumber"));
        // PortalFixture sets maxChar to 40. "Started\n" is 8 characters and "Building the site and
        // its docs\n" is 31, so the 40th character is the "F" of Finished, and "\n..." is added
        // after it.
        assertEquals("Started\nBuilding the site and its docs\nF\n...", fields.getString("buildOutput"));
        assertEquals("http://localhost:8080/job/site/3/", fields.getString("buildUrl"));
        assertEquals("<log>Fix the docs</log>", fields.getString("changelog"));
        // The Project stub has no description (null), and it arrives as an empty string.
        assertEquals("", fields.getString("jobDescription"));
    }

    @Test
    public void eachSwitchedOffSettingStopsItsOwnPost() {
        Project<?, ?> job = demoJob("site");
        Run<?, ?> run = new Run<>(job, 4, Result.SUCCESS);
        // With item and start posts off, only the build post from onCompleted is left.
        RalroMexSecurityRealm.DescriptorImpl.setEnableItem(false);
        RalroMexSecurityRealm.DescriptorImpl.setEnableStart(false);
        fireAll(job, run);

        assertEquals(1, PORTAL.posts.size());
        assertEquals("build", PORTAL.posts.get(0).getString("route"));

        PORTAL.posts.clear();
        RalroMexSecurityRealm.DescriptorImpl.setEnableStart(true);
        // Now only the start post remains, which shows that each setting stops its own post alone.
        RalroMexSecurityRealm.DescriptorImpl.setEnableRun(false);
        fireAll(job, run);

        assertEquals(1, PORTAL.posts.size());
        assertEquals("Jenkins job site, build 4 started", fields(0).getString("description"));
    }

    @Test
    public void jobWithoutAPortalRemoteOrAMatchingCredentialPostsNothing() {
        // The first job's remote is not on the portal. The second names the credential id
        // "another", which the store does not hold.
        for (Project<?, ?> job : new Project<?, ?>[] {
                PortalFixture.job("mirror", "https://git.example/demo", "ralromex"),
                PortalFixture.job("site", PortalFixture.REMOTE + "demo", "another")}) {
            itemListener.onUpdated(job);
            runListener.onCompleted(new Run<>(job, 5, Result.SUCCESS), listener);
        }

        assertTrue(PORTAL.posts.isEmpty());
    }

    @Test
    public void unknownPortalProjectStillPostsWithIdZero() {
        // "nosuch" is not a project on the portal, yet the update is still posted, with the
        // project id "0".
        itemListener.onUpdated(PortalFixture.job("lab", PortalFixture.REMOTE + "nosuch", "ralromex"));

        assertEquals(1, PORTAL.posts.size());
        assertEquals("0", fields(0).getString("project"));
    }
}
