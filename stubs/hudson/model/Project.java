// Stand-in for Jenkins: a freestyle project with its SCMs.
package hudson.model;

import hudson.scm.SCM;

import java.util.List;

public class Project<P, B> extends Job<P, B> {

    private final List<SCM> scms;

    public Project(String name, List<SCM> scms) {
        super(name);
        this.scms = scms;
    }

    public List<SCM> getSCMs() {
        return scms;
    }

    public String getDescription() {
        // Projects made by this stand-in have no description: null, as for a job never given one.
        return null;
    }
}
