// Stand-in for Jenkins: a security realm that checks a user name and password.
package hudson.security;

import org.acegisecurity.AuthenticationException;
import org.acegisecurity.userdetails.UserDetails;

public abstract class AbstractPasswordBasedSecurityRealm extends SecurityRealm {

    protected abstract UserDetails authenticate(String username, String password) throws AuthenticationException;
}
