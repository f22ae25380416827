// Stand-in for Jenkins: an item of the Jenkins tree.
package hudson.model;

import java.util.Collection;

public interface Item {

    Collection<? extends Job> getAllJobs();
}
