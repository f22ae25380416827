// Stand-in for Jenkins: a source code management setting of a job.
package hudson.scm;

public abstract class SCM {
}
