/*
 * Finds the Git remotes of a Jenkins project whose expanded URL contains the configured host and
 * looks up username/password credentials for them. It then sends activity entries or build reports
 * to the HTTPS API as form fields with basic authentication. For a build, postBuildStatus takes
 * the first matching remote and reads the console log and changelog.xml from the job's build
 * folder under JENKINS_HOME. postBuildAPI strips certain escape spans from both, trims the log and
 * posts everything through post. The hosts and the size limit are static fields taken from the
 * security realm descriptor when the class is initialized. Errors are swallowed or only written to
 * the build log, so no method here throws to its caller except the HTTP and file helpers.
 */
package com.ralromex.next.jenkinsplugin.util;

import com.cloudbees.plugins.credentials.CredentialsMatchers;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.UsernamePasswordCredentials;
import com.cloudbees.plugins.credentials.domains.URIRequirementBuilder;
import com.ralromex.next.jenkinsplugin.RalroMexSecurityRealm;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.GetRequest;
import com.mashape.unirest.request.HttpRequestWithBody;
import com.mashape.unirest.request.body.MultipartBody;

import hudson.EnvVars;
import hudson.model.Project;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.plugins.git.GitSCM;
import hudson.plugins.git.UserRemoteConfig;
import hudson.scm.SCM;
import hudson.security.ACL;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import jenkins.model.Jenkins;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jenkinsci.plugins.gitclient.GitClient;
import org.json.JSONObject;

/*
*
* Helper class to find forge projects and post data to forge.
*/
public class RalroMexJenkinsModelUtils {

    /**
     * These values are read once, when the class is initialized, so later changes to the
     * descriptor are not seen unless these public fields are reassigned.
     */
    public static String RALROMEX_HOST = RalroMexSecurityRealm.DescriptorImpl.getBaseUrlAS();
    public static String RALROMEX_NEXT_HOST = RalroMexSecurityRealm.DescriptorImpl.getBaseUrlNext();

    public static final String SECTION_PROJECT = "project";
    /**
     * The maximum number of characters of build output that postBuildAPI keeps before it appends
     * the truncation marker.
     */
    public static Integer SIZE_LIMIT = RalroMexSecurityRealm.DescriptorImpl.getMaxChar();

    public static Collection<? extends SCM> getAllProjectScms(Project<?, ?> p) {
        return p.getSCMs();
    }

    /**
     * Results keep SCM order and then remote order, and callers rely on that order. Non-Git SCMs
     * are skipped. The collection is empty, never null, when nothing matches.
     */
    public static Collection<UserRemoteConfig> getRalroMexScmConfigs(Project<?, ?> p) {
        Collection<UserRemoteConfig> configs = new ArrayList<>();
        for (SCM scm : getAllProjectScms(p)) {
            if (scm instanceof GitSCM) {
                GitSCM gs = (GitSCM) scm;
                for (UserRemoteConfig uc : gs.getUserRemoteConfigs()) {
                    // A remote with no credential id is left out, because getCredential matches
                    // credentials by that id.
                    if (uc.getCredentialsId() != null) {
                        if (isRalroMex(uc)) {
                            configs.add(uc);
                        }
                    }
                }
            }
        }

        return configs;
    }

    /**
     * Returns null when the project has no matching remote. Otherwise it returns the first
     * matching remote of the first Git SCM that has one.
     */
    public static UserRemoteConfig getFirstRalroMexScmConfig(Project<?, ?> p) {
        Collection<UserRemoteConfig> configs = getRalroMexScmConfigs(p);

        if (configs.isEmpty()) {
            return null;
        } else {
            return configs.iterator().next();
        }
    }

    public static boolean isRalroMex(UserRemoteConfig uc) {
        // This is a plain substring test. Any URL that contains the host text anywhere counts as a
        // RalroMex remote.
        return getExpandedUrl(uc).contains(RALROMEX_HOST);
    }

    public static String getExpandedUrl(UserRemoteConfig uc) {
        // Expanded against an empty environment
        return GitSCM.getParameterString(uc.getUrl(), new EnvVars());
    }

    /**
     * The lookup runs as ACL.SYSTEM, so it does not depend on the permissions of the current user.
     * The result is null when no credential has the id and also satisfies the Git client matcher.
     */
    public static UsernamePasswordCredentials getCredential(Project<?, ?> p, UserRemoteConfig uc) {
        // Looks up the credential with the configured id that is usable for the repository URL
        return CredentialsMatchers.firstOrNull(
                CredentialsProvider.lookupCredentials(
                        UsernamePasswordCredentials.class, p, ACL.SYSTEM,
                        URIRequirementBuilder.fromUri(getExpandedUrl(uc)).build()
                ),
                CredentialsMatchers.allOf(CredentialsMatchers.withId(uc.getCredentialsId()), GitClient.CREDENTIALS_MATCHER)
        );
    }

    public static String getApiUrl(String route) {
        return String.format("%s://%s/api/%s", "https", RALROMEX_NEXT_HOST, route);
    }

    /**
     * Only a 200 reply is read, and its JSON "id" field is returned. Any other status, a request
     * error or a missing or non-integer field all give 0.
     */
    public static int getIdForProject(String idOrUnixName, String userName, String password) {
        try {
            String url = getApiUrl("project/" + idOrUnixName);
            HttpResponse<JsonNode> response = get(url, userName, password);

            if (200 == response.getStatus()) {
                JSONObject o = response.getBody().getObject();
                return o.getInt("id");
            }
        } catch (Exception e) {
            // Fall through
        }

        return 0;
    }

    public static void postProjectActivity(Project<?, ?> p, String message) {
        // This posts once for every RalroMex remote that has a matching credential. Failures are
        // silently ignored.
        for (UserRemoteConfig uc : getRalroMexScmConfigs(p)) {
            UsernamePasswordCredentials c = getCredential(p, uc);

            if (c != null) {
                // We need the project id for this activity.
                String projectUnixName = StringUtils.substringAfterLast(getExpandedUrl(uc), "/");
                // When the lookup fails this is 0, and the activity below is still posted with
                // that id.
                Integer projId = getIdForProject(projectUnixName, c.getUsername(), c.getPassword()
                        .getPlainText());

                try {
                    // The same project id is sent as both "project" and "refId".
                    Map<String,String> args = new HashMap<>();
                    args.put("section", SECTION_PROJECT);
                    args.put("project", projId.toString());
                    args.put("refId", projId.toString());
                    args.put("description", message);
                    post(getApiUrl("activitylog"), args, c.getUsername(), c.getPassword().getPlainText());
                } catch (Exception e) {
                    // Nothing
                }
            }
        }
    }

    /**
     * A missing file gives "" and not an exception. The stream is closed by try-with-resources and
     * decoded with the platform default charset.
     */
    public static String getContentForFile(File f) throws IOException {
        String result = "";

        if (f.exists()) {
            try (FileInputStream inputStream = new FileInputStream(f)) {
                result = IOUtils.toString(inputStream);
            }
        }

        return result;
    }

    /**
     * Returns null when the parent job is not a Project or when reading the environment or the
     * file throws. For example, JENKINS_HOME=/var/jenkins, job "app" and build 42 give
     * /var/jenkins/jobs/app/builds/42/log. Without JENKINS_HOME the path starts at "/jobs".
     */
    public static String getOutputForBuild(Run r, TaskListener tl) {
        if (r.getParent() instanceof Project) {
            Project<?, ?> p = (Project<?, ?>) r.getParent();

            // Goal: JENKINS_HOME/jobs/<job>/builds/<build>/log
            try {
                // The path is built from JENKINS_HOME and the job's name. A missing file
                // gives "" through getContentForFile.
                String path = String.format(
                        "%s/jobs/%s/builds/%s/log",
                        r.getEnvironment(tl).get("JENKINS_HOME", ""),
                        p.getName(),
                        r.getNumber()
                );

                return getContentForFile(new File(path));
            } catch (Exception ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Uses the same path rules and null cases as getOutputForBuild, but reads the build's
     * changelog.xml.
     */
    public static String getChangelogForBuild(Run r, TaskListener tl) {
        if (r.getParent() instanceof Project) {
            Project<?, ?> p = (Project<?, ?>) r.getParent();

            // Goal: JENKINS_HOME/jobs/<job>/builds/<build>/changelog.xml
            try {
                String path = String.format(
                        "%s/jobs/%s/builds/%s/changelog.xml",
                        r.getEnvironment(tl).get("JENKINS_HOME", ""),
                        p.getName(),
                        r.getNumber()
                );

                return getContentForFile(new File(path));
            } catch (Exception ex) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Does nothing when the parent job is not a Project, when no remote matches, or when no
     * credential is found. Failures from the post itself are only logged by postBuildAPI.
     */
    public static void postBuildStatus(Run r, TaskListener tl) {
        if (r.getParent() instanceof Project) {
            Project<?, ?> p = (Project<?, ?>) r.getParent();

            // Only the first RalroMex remote is reported, in SCM order and then remote order.
            UserRemoteConfig uc = getFirstRalroMexScmConfig(p);
            if (uc == null)
                return;
            String url = getExpandedUrl(uc);

            UsernamePasswordCredentials credentials = getCredential(p, uc);

            if (credentials != null) {
                // The last segment of the remote URL is sent as the project name, and the job and
                // build URLs are made absolute with getFullUrl.
                postBuildAPI(
                        credentials.getUsername(),
                        credentials.getPassword().getPlainText(),
                        p.getName(),
                        getFullUrl(p.getUrl()),
                        p.getDescription(),
                        StringUtils.substringAfterLast(url, "/"),
                        r.getResult().toString(),
                        r.getNumber(),
                        getOutputForBuild(r, tl),
                        getFullUrl(r.getUrl()),
                        getChangelogForBuild(r, tl),
                        tl.getLogger()
                );
            }
        }
    }

    /**
     * The first field call turns the plain request into a multipart body, and each later field is
     * chained onto that body. An empty map sends the request with no fields. Field order follows
     * HashMap iteration, and the status is not checked here.
     */
    public static HttpResponse<String> post(String url, Map<String, String> args, String username, String password) throws UnirestException {
        HttpRequestWithBody r = Unirest.post(url);

        MultipartBody m = null;
        for (Map.Entry arg : args.entrySet()) {
            if (m == null) {
                m = r.field(arg.getKey().toString(), arg.getValue().toString());
            } else {
                m = m.field(arg.getKey().toString(), arg.getValue().toString());
            }
        }

        if (m == null) {
            return r.basicAuth(username, password).asString();
        } else {
            return m.basicAuth(username, password).asString();
        }
    }

    /**
     * Sends a GET with basic authentication and returns the reply parsed as JSON. Callers check
     * the status themselves.
     */
    public static HttpResponse<JsonNode> get(String url, String username, String password) throws UnirestException {
        GetRequest r = Unirest.get(url);

        return r.basicAuth(username, password).asJson();
    }

    /**
     * Never throws. Non-200 replies and exceptions are written to the given logger, which is the
     * build's console.
     */
    public static void postBuildAPI(String username, String password, String jobName, String jobUrl, String jobDescription, String project, String buildResult, Integer buildNumber, String buildOutput, String buildUrl, String changelog, PrintStream logger) {
        try {
            logger.println("\nPosting build to \"" + project + "\"");

            buildOutput = removeJenkinsLinks(buildOutput);
            changelog = removeJenkinsLinks(changelog);
            // Truncation happens after link removal, so the limit counts the cleaned text. For
            // example, with a limit of 1000, a 1500-character output becomes its first 1000
            // characters plus "\n...", or 1004 characters.
            if (buildOutput.length() > SIZE_LIMIT) {
                buildOutput = buildOutput.substring(0, SIZE_LIMIT) + "\n...";
            }

            Map<String,String> args = new HashMap<>();
            args.put("jobName", jobName);
            args.put("jobUrl", jobUrl);
            // A null description is sent as an empty string.
            args.put("jobDescription", StringUtils.defaultString(jobDescription));
            args.put("project", project);
            args.put("buildNumber", buildNumber.toString());
            args.put("buildResult", buildResult);
            args.put("buildOutput", buildOutput);
            args.put("buildUrl", buildUrl);
            // An empty changelog, including a missing changelog file, is sent as "No changes".
            args.put("changelog", (changelog.equals("") ? "No changes" : changelog));

            HttpResponse<String> r = post(getApiUrl("build"), args, username, password);

            if (r.getStatus() != 200) {
                logger.println("\nFailed to post build for project \"" + project + "\" with response code " + r.getStatus());
            }
        } catch (Exception e) {
            logger.println("\nException while posting build to \"" + project + "\": " + e.getMessage());
        }
    }

    public static String removeJenkinsLinks(String in) {
        // This removes each span that starts with ESC[8m followed by "ha" and ends at the next
        // ESC[0m. The match is lazy, so every span is removed separately. Because "." does not
        // match newlines, a span that crosses a line break is kept.
        return in.replaceAll("\\e\\[8mha.+?\\e\\[0m", "");
    }

    public static String getFullUrl(String relativeUrl) {
        Jenkins j = Jenkins.getInstance();
        if (j != null) {
            return j.getRootUrl() + relativeUrl;
        } else {
            // Fall back here without the base url of course
            return relativeUrl;
        }
    }
}
