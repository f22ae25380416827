// Stand-in for the credentials plug-in: tells which credentials to take.
package com.cloudbees.plugins.credentials;

public interface CredentialsMatcher {

    boolean matches(Object credentials);
}
