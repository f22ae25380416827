/*
 * Reports build lifecycle events for Project builds. A start notice goes through
 * postProjectActivity when start notifications are enabled, and the finished build's status goes
 * through postBuildStatus when run notifications are enabled. Both settings default to on, and
 * builds whose parent is not a Project are ignored.
 */
package com.ralromex.next.jenkinsplugin;

import com.ralromex.next.jenkinsplugin.util.RalroMexJenkinsModelUtils;

import hudson.Extension;
import hudson.model.Project;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.model.listeners.RunListener;

import org.kohsuke.stapler.DataBoundConstructor;

@Extension
public class RalroMexRunListener<R extends Run> extends RunListener<R> {

    @DataBoundConstructor
    public RalroMexRunListener() {
    }


    public void onStarted(R r, TaskListener tl) {
        if (RalroMexSecurityRealm.DescriptorImpl.getEnableStart()) {

            if (!(r.getParent() instanceof Project)) {
                return;
            }
            Project<?, ?> p = (Project) r.getParent();
            // The message carries the job's display name and the build number, for example job
            // "app", build 42.
            RalroMexJenkinsModelUtils.postProjectActivity(p, String.format("Jenkins job %s, build %s started", p.getDisplayName(), r.getNumber()));
        }
    }

    public void onCompleted(R r, TaskListener tl) {

        if (RalroMexSecurityRealm.DescriptorImpl.getEnableRun()) {
            if (!(r.getParent() instanceof Project)) {
                return;
            }

            RalroMexJenkinsModelUtils.postBuildStatus(r, tl);
        }
    }
}
