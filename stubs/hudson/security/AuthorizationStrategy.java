// Stand-in for Jenkins: hands out the ACLs of the root and of each job.
package hudson.security;

import hudson.model.Job;

import java.util.Collection;

public abstract class AuthorizationStrategy {

    public abstract ACL getRootACL();

    public abstract ACL getACL(Job<?, ?> project);

    public abstract Collection<String> getGroups();
}
