/*
 * Builds profile URNs by adding a fixed namespace prefix to a local name; the class cannot be
 * instantiated.
 */
package com.drarara.commons.rest;

import java.util.Objects;

public class XdmProfiles {

    public static final String PREFIX = "urn:drarara.mdm:rep-types/";

    private XdmProfiles() {}

    /**
     * For example xdmProfile("x") returns "urn:drarara.mdm:rep-types/x".
     */
    public static String xdmProfile(String localProfile) {
        // Rejects null here, because plain concatenation would otherwise produce the text "null".
        Objects.requireNonNull(localProfile);
        return PREFIX + localProfile;
    }

}
