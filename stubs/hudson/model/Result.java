// Stand-in for Jenkins: the result of a build.
package hudson.model;

public enum Result {
    SUCCESS, UNSTABLE, FAILURE, NOT_BUILT, ABORTED
}
