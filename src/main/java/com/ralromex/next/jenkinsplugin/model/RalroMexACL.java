/*
 * Decides Jenkins permissions from the user's authorities, each written as "name:level", where
 * level 100 is site admin and 99 or more counts as project admin. Site admins and the SYSTEM user
 * pass every check. For a Project, each RalroMex Git remote names a project, and the user's level
 * for that name must grant the permission on every such remote. Projects without such remotes need
 * project admin, and elsewhere only creation by project admins and Jenkins.READ are granted.
 */
package com.ralromex.next.jenkinsplugin.model;

import com.ralromex.next.jenkinsplugin.util.RalroMexJenkinsModelUtils;

import hudson.model.Job;
import hudson.model.Project;
import hudson.plugins.git.GitSCM;
import hudson.plugins.git.UserRemoteConfig;
import hudson.scm.SCM;
import hudson.security.ACL;
import hudson.security.Permission;

import java.util.ArrayList;

import jenkins.model.Jenkins;

import org.acegisecurity.Authentication;
import org.acegisecurity.GrantedAuthority;
import org.apache.commons.lang.StringUtils;

public class RalroMexACL extends ACL {

    private Project<?, ?> project;
    /**
     * Levels are compared with >=, so a higher level gets everything a lower one gets.
     */
    private final int READ = -1;
    private final int RUN = 0;
    private final int ADMIN = 1;
    private final int PROJECT_ADMIN = 99;
    private final int SITE_ADMIN = 100;


    public RalroMexACL(Job<?, ?> job) {
        if (job instanceof Project) {
            // Other job types leave project null, so their checks follow the root branch.
            this.project = (Project) job;
        }
    }

    @Override
    public boolean hasPermission(Authentication a, Permission permission) {
        if("SYSTEM".equals(a.getName()))
            return true;
        GrantedAuthority[] auth = a.getAuthorities();
        for (int i = 0; i < auth.length; i++) {
            String[] parts = auth[i].getAuthority().split(":");
            // The length check skips authorities with no colon-separated level.
            if (parts.length > 1 && Integer.parseInt(parts[1]) == SITE_ADMIN) {
                return true;
            }
        }

        if (project != null) {
            if (a.getName().equals("anonymous")) {
                return false;
            }
            // Starts true and is ANDed once per matching remote, so every RalroMex remote must
            // grant the permission.
            boolean finalPermission = true;
            boolean ralromexRemoteFound = false;
            for (SCM scm : project.getSCMs()) {
                if (scm instanceof GitSCM) {
                    GitSCM gs = (GitSCM) scm;
                    for (UserRemoteConfig uc : gs.getUserRemoteConfigs()) {
                        if (uc.getCredentialsId() != null) {
                            String url = uc.getUrl();
                            if (RalroMexJenkinsModelUtils.isRalroMex(uc)) {
                                ralromexRemoteFound = true;
                                // For a URL ending in "/team/widget", the project name is
                                // "widget".
                                String proj = StringUtils.substringAfterLast(url, "/");
                                boolean hasPermission = false;
                                try {
                                    for (int i = 0; i < auth.length; i++) {
                                        String[] parts = auth[i].getAuthority().split(":");
                                        // If several authorities share the name, the last one
                                        // decides.
                                        if (parts[0].equals(proj)) {
                                            int level = Integer.parseInt(parts[1]);
                                            hasPermission = findHasPermission(level, permission);
                                        }
                                    }
                                } catch (Exception e) {
                                } finally {
                                    // Runs even after an exception and folds in whatever
                                    // hasPermission held, which is false when no authority
                                    // matched.
                                    finalPermission = finalPermission && hasPermission;
                                }
                            }
                        }
                    }
                }
            }
            if (!ralromexRemoteFound) {
                // With no Git SCM, or with no remote that has credentials and is a RalroMex
                // remote, access is left to project admins.
                return isProjectAdmin(auth);
            }
            return finalPermission;
        } else {
            // Root branch: a permission whose impliedBy chain reaches Permission.CREATE needs a
            // level of 99 or more.
            if (isCreate(permission)) {
                boolean admin = false;
                for (int i = 0; i < auth.length; i++) {
                    String[] parts = auth[i].getAuthority().split(":");
                    if (parts.length > 1) {
                        int level = Integer.parseInt(parts[1]);
                        if (level >= PROJECT_ADMIN) {
                            admin = true;
                        }
                    }
                }
                return admin;
            }
            // project is always null in this branch, so this grants Jenkins.READ alone.
            return project == null && Jenkins.READ == permission;
        }
    }

    /**
     * Builds the set of permissions a level grants, then walks the requested permission and the
     * chain of permissions implying it. For example, level 0 grants READ, Jenkins.READ and UPDATE
     * and excludes CONFIGURE, so any request whose chain reaches Permission.CONFIGURE returns
     * false there. Level 1 and above drop the exclusion.
     */
    private boolean findHasPermission(int level, Permission permission) {
        if (project == null)
            return false;

        ArrayList<Permission> permissions = new ArrayList<Permission>();
        Permission exclude = Permission.CONFIGURE;

        if (level >= READ) {
            permissions.add(Permission.READ);
            permissions.add(Jenkins.READ);
        }
        if (level >= RUN) {
            permissions.add(Permission.UPDATE);
        }
        if (level >= ADMIN) {
            permissions.add(Permission.WRITE);
            permissions.add(Permission.CONFIGURE);
            permissions.add(Jenkins.ADMINISTER);
            exclude = null;
        }

        boolean allowed = false;

        for (Permission specificPermission = permission; specificPermission != null; specificPermission = specificPermission.impliedBy) {
            if (permissions.contains(specificPermission)) {
                allowed = true;
            }
            if (specificPermission.equals(exclude)) {
                return false;
            }
        }
        return allowed;
    }

    /**
     * True if any authority has level 99 or more, which includes site admins.
     */
    private boolean isProjectAdmin(GrantedAuthority[] auth) {
        for (int i = 0; i < auth.length; i++) {
            String[] parts = auth[i].getAuthority().split(":");
            if (parts.length > 1 && Integer.parseInt(parts[1]) >= PROJECT_ADMIN) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the permission is CREATE or is implied by CREATE, directly or through a chain.
     */
    private boolean isCreate(Permission permission) {
        for (Permission specificPermission = permission; specificPermission != null; specificPermission = specificPermission.impliedBy) {
            if (specificPermission.equals(Permission.CREATE)) {
                return true;
            }
        }
        return false;
    }
}
