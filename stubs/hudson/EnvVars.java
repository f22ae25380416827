// Stand-in for Jenkins: a build's environment variables.
package hudson;

import java.util.TreeMap;

/**
 * Keys are case-sensitive, unlike in Jenkins.
 */
public class EnvVars extends TreeMap<String, String> {

    public String get(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }
}
