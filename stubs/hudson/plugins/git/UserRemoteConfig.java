// Stand-in for the git plug-in: a remote repository of a job and the id of its credentials.
package hudson.plugins.git;

public class UserRemoteConfig {

    private final String url;
    private final String credentialsId;

    public UserRemoteConfig(String url, String credentialsId) {
        this.url = url;
        this.credentialsId = credentialsId;
    }

    public String getUrl() {
        return url;
    }

    public String getCredentialsId() {
        return credentialsId;
    }
}
