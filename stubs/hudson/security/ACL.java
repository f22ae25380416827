// Stand-in for Jenkins: decides whether an authentication holds a permission.
package hudson.security;

import org.acegisecurity.Authentication;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;

public abstract class ACL {

    public static final Authentication SYSTEM = new UsernamePasswordAuthenticationToken("SYSTEM", "SYSTEM");

    public abstract boolean hasPermission(Authentication a, Permission permission);
}
