// Stand-in for Jenkins: a group of users.
package hudson.security;

public abstract class GroupDetails {

    public abstract String getName();
}
