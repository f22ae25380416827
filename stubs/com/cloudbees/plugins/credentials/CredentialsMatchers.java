// Stand-in for the credentials plug-in: matchers and the first match in a list.
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.common.UsernamePasswordCredentials;

import java.util.Arrays;

public class CredentialsMatchers {

    public static CredentialsMatcher withId(String id) {
        // Jenkins matches any IdCredentials; this stub matches only UsernamePasswordCredentials.
        return c -> c instanceof UsernamePasswordCredentials && ((UsernamePasswordCredentials) c).getId().equals(id);
    }

    public static CredentialsMatcher allOf(CredentialsMatcher... matchers) {
        return c -> Arrays.stream(matchers).allMatch(m -> m.matches(c));
    }

    public static <C> C firstOrNull(Iterable<C> credentials, CredentialsMatcher matcher) {
        for (C c : credentials) {
            if (matcher.matches(c)) {
                return c;
            }
        }
        return null;
    }
}
