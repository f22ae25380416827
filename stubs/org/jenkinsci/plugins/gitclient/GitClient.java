// Stand-in for the git-client plug-in: the credentials that git can use.
package org.jenkinsci.plugins.gitclient;

import com.cloudbees.plugins.credentials.CredentialsMatcher;
import com.cloudbees.plugins.credentials.common.UsernamePasswordCredentials;

public interface GitClient {

    /**
     * Only username and password credentials match here; the git-client plug-in also matches SSH
     * keys.
     */
    CredentialsMatcher CREDENTIALS_MATCHER = c -> c instanceof UsernamePasswordCredentials;
}
