// Stand-in for Jenkins: a descriptor whose own fields persist as XML in the Jenkins home folder.
package hudson.model;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.StaplerRequest;

public abstract class Descriptor<T> {
    private static Logger LOGGER = Logger.getLogger(Descriptor.class.getName());

    public abstract String getDisplayName();

    /**
     * The file is named after the descriptor class, while Jenkins names it after the described
     * class.
     */
    private File getConfigFile() {
        return new File(Jenkins.getInstance().getRootDir(), getClass().getName() + ".xml");
    }

    public synchronized void load() {
        File file = getConfigFile();
        if (file.exists()) {
            XStream xstream = new XStream();
            xstream.allowTypes(new Class[] {getClass()});
            xstream.fromXML(file, this);
        }
    }

    public synchronized void save() {
        try (Writer writer = Files.newBufferedWriter(getConfigFile().toPath())) {
            new XStream().toXML(this, writer);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to save " + getConfigFile(), e);
        }
    }

    public boolean configure(StaplerRequest req, net.sf.json.JSONObject json) throws FormException {
        return true;
    }

    public static final class FormException extends Exception {
    }
}
