// Stand-in for Jenkins: where a build writes its console output.
package hudson.model;

import java.io.PrintStream;

public interface TaskListener {

    PrintStream getLogger();
}
