/*
 * Plugs the RalroMex permission model into Jenkins authorization. Each job gets a RalroMexACL
 * built from that job, and the root gets one with no job, which applies the global rules. No
 * groups are reported, and the descriptor names the strategy in the security settings.
 */
package com.ralromex.next.jenkinsplugin;

import com.ralromex.next.jenkinsplugin.model.RalroMexACL;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.model.Job;
import hudson.security.ACL;
import hudson.security.AuthorizationStrategy;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;

import org.kohsuke.stapler.DataBoundConstructor;

public class RalroMexAuthorizationStrategy extends AuthorizationStrategy {

    @DataBoundConstructor
    public RalroMexAuthorizationStrategy() {
    }

    @Nonnull
    @Override
    public ACL getACL(@Nonnull Job<?, ?> project) {
        // Only Project jobs are kept by RalroMexACL, so other job types get the same global rules
        // as the root.
        return new RalroMexACL(project);
    }

    @Nonnull
    @Override
    public ACL getRootACL() {
        return new RalroMexACL(null);
    }

    @Nonnull
    @Override
    public Collection<String> getGroups() {
        return Collections.emptyList();
    }

    @Extension
    public static final class DescriptorImpl extends Descriptor<AuthorizationStrategy> {

        @Override
        public String getDisplayName() {
            return "RalroMex permissions";
        }
    }
}
