// Stand-in for Jenkins: a permission and the one that implies it.
package hudson.security;

public final class Permission {

    // Jenkins.ADMINISTER stands here, so that Permission does not need Jenkins while it loads.
    public static final Permission HUDSON_ADMINISTER = new Permission(null);
    public static final Permission READ = new Permission(HUDSON_ADMINISTER);
    public static final Permission WRITE = new Permission(HUDSON_ADMINISTER);
    public static final Permission CREATE = new Permission(WRITE);
    public static final Permission UPDATE = new Permission(WRITE);
    public static final Permission CONFIGURE = new Permission(UPDATE);

    public final Permission impliedBy;

    /**
     * Unlike the Jenkins constructor, this one takes no group, name or description.
     */
    public Permission(Permission impliedBy) {
        this.impliedBy = impliedBy;
    }
}
