// Stand-in for the git plug-in: a job's git setting with its remotes.
package hudson.plugins.git;

import hudson.EnvVars;
import hudson.scm.SCM;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GitSCM extends SCM {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}|\\$(\\w+)");

    private final List<UserRemoteConfig> userRemoteConfigs;

    public GitSCM(List<UserRemoteConfig> userRemoteConfigs) {
        this.userRemoteConfigs = userRemoteConfigs;
    }

    public List<UserRemoteConfig> getUserRemoteConfigs() {
        return userRemoteConfigs;
    }

    /** Expands ${NAME} and $NAME from env; variables that env doesn't hold stay as they are. */
    public static String getParameterString(String original, EnvVars env) {
        return VARIABLE.matcher(original).replaceAll(m -> Matcher.quoteReplacement(
                env.get(m.group(1) != null ? m.group(1) : m.group(2), m.group())));
    }
}
