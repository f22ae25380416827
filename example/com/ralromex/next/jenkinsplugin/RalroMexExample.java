// Example that plays Jenkins, the host: it creates the plug-in's extensions as Jenkins would and runs one command.
package com.ralromex.next.jenkinsplugin;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.UsernamePasswordCredentials;

import hudson.model.Project;
import hudson.model.Result;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.model.listeners.ItemListener;
import hudson.model.listeners.RunListener;
import hudson.plugins.git.GitSCM;
import hudson.plugins.git.UserRemoteConfig;
import hudson.scm.SCM;
import hudson.security.ACL;
import hudson.security.AuthorizationStrategy;
import hudson.security.Permission;
import hudson.util.Secret;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.acegisecurity.Authentication;
import org.acegisecurity.AuthenticationException;
import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.GrantedAuthorityImpl;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import org.acegisecurity.providers.anonymous.AnonymousAuthenticationToken;
import org.acegisecurity.userdetails.UserDetails;
import org.kohsuke.stapler.StaplerRequest;

/**
 * Runs one command against the plug-in's security realm, authorization strategy and listeners,
 * after building the objects Jenkins would hand them. The commands and their arguments are:
 * configure KEY=VALUE..., login USER PASSWORD, can USER PASSWORD PERMISSION [JOB REMOTE], update
 * JOB REMOTE USER PASSWORD, and build JOB NUMBER RESULT REMOTE USER PASSWORD.
 */
public class RalroMexExample {

    /**
     * The same id goes on each job's remote and on the stored credential, so the remote's
     * credentials id names that credential.
     */
    private static final String CREDENTIALS_ID = "ralromex";

    public static void main(String[] args) throws Exception {
        // The Jenkins instance is made only for its side effect: the stubs reach it through
        // Jenkins.getInstance(), for example to find the root folder where descriptors save their
        // XML.
        String home = System.getenv("JENKINS_HOME");
        new Jenkins(new File(home != null ? home : "target/jenkins-home"), "http://localhost:8080/");
        // The descriptor comes first: RalroMexJenkinsModelUtils reads its hosts once, when it loads.
        RalroMexSecurityRealm.DescriptorImpl descriptor = new RalroMexSecurityRealm.DescriptorImpl();
        RalroMexSecurityRealm realm = new RalroMexSecurityRealm();
        AuthorizationStrategy strategy = new RalroMexAuthorizationStrategy();
        ItemListener itemListener = new RalroMexItemListener();
        RunListener<Run> runListener = new RalroMexRunListener<>();

        try {
            // With no arguments at all, args[0] throws ArrayIndexOutOfBoundsException, which the
            // catch below does not handle.
            switch (args[0]) {
                case "configure":
                    configure(descriptor, args);
                    break;
                case "login":
                    // Prints one line per granted authority, in the order the realm returns them.
                    for (GrantedAuthority authority : realm.authenticate(args[1], args[2]).getAuthorities()) {
                        System.out.println(authority.getAuthority());
                    }
                    break;
                case "can":
                    // A job needs both its name and its remote URL (args[4] and args[5]); with
                    // only four arguments the root ACL is checked instead.
                    ACL acl = args.length > 4 ? strategy.getACL(job(args[4], args[5])) : strategy.getRootACL();
                    // The user name "anonymous" skips the realm, so no password check takes place
                    // for it.
                    System.out.println(args[3] + ": " + acl.hasPermission(authenticate(realm, args[1], args[2]), permission(args[3])));
                    break;
                case "update":
                    // The job's credential is stored first, so the listener can find the portal
                    // user behind the remote.
                    itemListener.onUpdated(job(args[1], args[2], args[3], args[4]));
                    break;
                case "build":
                    // RESULT must be an exact Result constant such as SUCCESS or FAILURE; any
                    // other text makes valueOf throw IllegalArgumentException.
                    Run<?, ?> run = new Run<>(job(args[1], args[4], args[5], args[6]), Integer.parseInt(args[2]), Result.valueOf(args[3]));
                    // getLogger() always returns System.out, so anything the listeners log goes to
                    // the console.
                    TaskListener listener = () -> System.out;
                    // Started comes before completed, which is the order a real build fires them
                    // in.
                    runListener.onStarted(run, listener);
                    runListener.onCompleted(run, listener);
                    break;
                default:
                    System.out.println("Unknown command " + args[0]);
            }
        } catch (AuthenticationException e) {
            System.out.println(e.getMessage());
        }
    }

    /** Posts the settings form as the view would: the current settings, overridden by KEY=VALUE arguments. */
    private static void configure(RalroMexSecurityRealm.DescriptorImpl descriptor, String[] args) throws Exception {
        // The form starts from the current values, so keys that are not given on the command line
        // keep their current setting when it is saved.
        JSONObject form = new JSONObject();
        form.put("enableRun", RalroMexSecurityRealm.DescriptorImpl.getEnableRun());
        form.put("enableStart", RalroMexSecurityRealm.DescriptorImpl.getEnableStart());
        form.put("enableItem", RalroMexSecurityRealm.DescriptorImpl.getEnableItem());
        form.put("baseUrlAS", RalroMexSecurityRealm.DescriptorImpl.getBaseUrlAS());
        form.put("baseUrlNext", RalroMexSecurityRealm.DescriptorImpl.getBaseUrlNext());
        form.put("maxChar", RalroMexSecurityRealm.DescriptorImpl.getMaxChar());
        for (int i = 1; i < args.length; i++) {
            // The split limit of 2 keeps any later "=" in the value. For example,
            // "baseUrlNext=a=b" gives the key baseUrlNext and the value "a=b". An argument without
            // "=" has no setting[1], so it throws.
            String[] setting = args[i].split("=", 2);
            if (!form.has(setting[0])) {
                throw new IllegalArgumentException("Unknown setting " + setting[0]);
            }
            // Overridden values go in as strings, so "maxChar=40" stores "40" and not the number
            // 40.
            form.put(setting[0], setting[1]);
        }
        // The request carries no parameters beside the form.
        StaplerRequest request = (StaplerRequest) Proxy.newProxyInstance(StaplerRequest.class.getClassLoader(),
                new Class[] {StaplerRequest.class}, (proxy, method, arguments) -> null);
        // The settings sit under the key "ralromex", the same shape the realm test posts.
        JSONObject formData = new JSONObject();
        formData.put("ralromex", form);
        descriptor.configure(request, formData);
        System.out.println("Saved " + form);
    }

    /** The Authentication that Jenkins builds for a user. */
    private static Authentication authenticate(RalroMexSecurityRealm realm, String username, String password) {
        if ("anonymous".equals(username)) {
            return new AnonymousAuthenticationToken("anonymous", "anonymous", new GrantedAuthority[] {new GrantedAuthorityImpl("anonymous")});
        }
        UserDetails user = realm.authenticate(username, password);
        // The principal is the realm's user, the credentials are the password, and the authorities
        // are copied from the user details.
        return new UsernamePasswordAuthenticationToken(user, password, user.getAuthorities());
    }

    /** READ, WRITE, CREATE, UPDATE, CONFIGURE, Jenkins.READ or Jenkins.ADMINISTER. */
    private static Permission permission(String name) throws ReflectiveOperationException {
        // Only the last part after a dot picks the field. Any dot makes the lookup use Jenkins, so
        // "Jenkins.READ" gives Jenkins.READ, while "READ" gives Permission.READ. An unknown name
        // throws NoSuchFieldException.
        String[] parts = name.split("\\.");
        return (Permission) (parts.length > 1 ? Jenkins.class : Permission.class).getField(parts[parts.length - 1]).get(null);
    }

    private static Project<?, ?> job(String name, String remoteUrl) {
        // Each job has one git SCM with one remote, and that remote's credentials id is
        // CREDENTIALS_ID.
        GitSCM git = new GitSCM(Collections.singletonList(new UserRemoteConfig(remoteUrl, CREDENTIALS_ID)));
        return new Project<>(name, Collections.<SCM>singletonList(git));
    }

    /** A job whose remote's credentials id names a stored credential of that user and password. */
    private static Project<?, ?> job(String name, String remoteUrl, String username, String password) {
        // This adds to the shared store on every call and never replaces earlier entries.
        CredentialsProvider.STORE.add(new UsernamePasswordCredentials(CREDENTIALS_ID, username, new Secret(password)));
        return job(name, remoteUrl);
    }
}
