// Stand-in for Jenkins: a build of a job, whose files stand under JENKINS_HOME/jobs/NAME/builds/NUMBER/.
package hudson.model;

import hudson.EnvVars;

import java.io.IOException;

import jenkins.model.Jenkins;

public class Run<JobT extends Job<?, ?>, RunT> {

    private final JobT parent;
    private final int number;
    private final Result result;

    public Run(JobT parent, int number, Result result) {
        this.parent = parent;
        this.number = number;
        this.result = result;
    }

    public JobT getParent() {
        return parent;
    }

    public int getNumber() {
        return number;
    }

    public Result getResult() {
        return result;
    }

    public String getUrl() {
        return parent.getUrl() + number + "/";
    }

    /**
     * Only JENKINS_HOME is set here; Jenkins also sets build variables such as BUILD_NUMBER.
     */
    public EnvVars getEnvironment(TaskListener listener) throws IOException, InterruptedException {
        EnvVars env = new EnvVars();
        env.put("JENKINS_HOME", Jenkins.getInstance().getRootDir().getPath());
        return env;
    }
}
