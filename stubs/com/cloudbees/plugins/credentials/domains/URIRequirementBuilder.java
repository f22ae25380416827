// Stand-in for the credentials plug-in: the domain requirements of a URI, none as the stand-in has one global domain.
package com.cloudbees.plugins.credentials.domains;

import java.util.ArrayList;
import java.util.List;

public class URIRequirementBuilder {

    public static URIRequirementBuilder fromUri(String uri) {
        return new URIRequirementBuilder();
    }

    public List<DomainRequirement> build() {
        return new ArrayList<>();
    }
}
