// Stand-in for Jenkins: a job, named and reached under job/NAME/.
package hudson.model;

import java.util.Collection;
import java.util.Collections;

public abstract class Job<JobT, RunT> implements Item {

    private final String name;

    protected Job(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public String getUrl() {
        return "job/" + name + "/";
    }

    @Override
    public Collection<? extends Job> getAllJobs() {
        return Collections.singleton(this);
    }
}
