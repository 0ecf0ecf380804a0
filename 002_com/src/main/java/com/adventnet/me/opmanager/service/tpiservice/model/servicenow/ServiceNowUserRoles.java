/*
 * Holds one user's name and the roles that user has; each role is a name wrapped in the nested
 * Roles class.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.servicenow;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * The roles a user of the service desk instance holds.
 */
public class ServiceNowUserRoles implements TPIModelInterface {
    private String userName;
    /**
     * Starts empty and has no setter; roles are added by changing the list that getRoles returns.
     */
    private List<Roles> roles = new ArrayList<Roles>();

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public List<Roles> getRoles() { return roles; }

    /** One role (its name). */
    public static class Roles {
        private String roleName;

        public Roles(String roleName) {
            this.roleName = roleName;
        }

        public String getRoleName() { return roleName; }
    }
}
