// Stand-in for Jenkins: the one instance, with its home folder and root URL.
package jenkins.model;

import hudson.security.Permission;

import java.io.File;

public class Jenkins {

    public static final Permission ADMINISTER = Permission.HUDSON_ADMINISTER;
    public static final Permission READ = new Permission(Permission.READ);

    private static Jenkins instance;

    private final File rootDir;
    private final String rootUrl;

    public Jenkins(File rootDir, String rootUrl) {
        rootDir.mkdirs();
        this.rootDir = rootDir;
        this.rootUrl = rootUrl.endsWith("/") ? rootUrl : rootUrl + "/";
        instance = this;
    }

    public static Jenkins getInstance() {
        return instance;
    }

    public File getRootDir() {
        return rootDir;
    }

    /**
     * Never null in this stub; Jenkins gives null when no root URL is set.
     */
    public String getRootUrl() {
        return rootUrl;
    }
}
