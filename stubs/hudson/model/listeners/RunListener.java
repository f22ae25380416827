// Stand-in for Jenkins: told by the host when a build starts and when it has finished.
package hudson.model.listeners;

import hudson.model.Run;
import hudson.model.TaskListener;

public abstract class RunListener<R extends Run> {

    public void onStarted(R r, TaskListener listener) {
    }

    public void onCompleted(R r, TaskListener listener) {
    }
}
