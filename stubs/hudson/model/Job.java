// Stand-in for Jenkins: a job, named and reached under job/NAME/.
package hudson.model;

import java.util.Collection;
import java.util.Collections;

public abstract class Job<JobT, RunT> implements Item {

    private final String name;
    private String displayName;

    protected Job(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName != null ? displayName : name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * This stub does not URL-encode the name, unlike Jenkins.
     */
    public String getUrl() {
        return "job/" + name + "/";
    }

    @Override
    public Collection<? extends Job> getAllJobs() {
        return Collections.singleton(this);
    }
}
