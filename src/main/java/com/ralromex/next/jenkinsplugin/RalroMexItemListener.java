/*
 * Posts a "modified" notice to the RalroMex project activity when a Jenkins item is updated, as
 * long as the item setting is on, which it is by default.
 */
package com.ralromex.next.jenkinsplugin;

import com.ralromex.next.jenkinsplugin.util.RalroMexJenkinsModelUtils;

import hudson.Extension;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.Project;
import hudson.model.listeners.ItemListener;

import org.kohsuke.stapler.DataBoundConstructor;

@Extension
public class RalroMexItemListener extends ItemListener {

	@DataBoundConstructor
	public RalroMexItemListener() {

	}

	public void onUpdated(Item item) {

		if (RalroMexSecurityRealm.DescriptorImpl.getEnableItem()) {
			// getAllJobs covers the item and any jobs beneath it; only Project instances get a
			// message, one per job.
			for (Job job : item.getAllJobs()) {
				if (job instanceof Project) {
					Project<?, ?> p = (Project) job;
					RalroMexJenkinsModelUtils.postProjectActivity(p, String.format("Jenkins job %s has been modified", p.getDisplayName()));
				}
			}
		}
	}
}
