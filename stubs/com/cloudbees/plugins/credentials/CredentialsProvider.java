// Stand-in for the credentials plug-in: the one store of credentials, filled by the host.
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.domains.DomainRequirement;

import hudson.model.Item;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.acegisecurity.Authentication;

public class CredentialsProvider {

    public static final List<Object> STORE = new CopyOnWriteArrayList<>();

    /** Every stored credential of that type: the stand-in has one global domain and no per-item stores. */
    public static <C> List<C> lookupCredentials(Class<C> type, Item item, Authentication authentication, List<DomainRequirement> domainRequirements) {
        // Authentication is ignored here, unlike in the plug-in.
        return STORE.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }
}
