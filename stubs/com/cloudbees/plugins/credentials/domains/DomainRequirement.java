// Stand-in for the credentials plug-in: a requirement on the domain of a credential.
package com.cloudbees.plugins.credentials.domains;

public class DomainRequirement {
}
