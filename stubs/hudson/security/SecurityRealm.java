// Stand-in for Jenkins: where users and groups come from.
package hudson.security;

import org.acegisecurity.userdetails.UserDetails;
import org.acegisecurity.userdetails.UsernameNotFoundException;
import org.springframework.dao.DataAccessException;

/**
 * Both methods are abstract here, while Jenkins gives defaults that throw.
 */
public abstract class SecurityRealm {

    public abstract UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException;

    public abstract GroupDetails loadGroupByGroupname(String groupname) throws UsernameNotFoundException, DataAccessException;
}
