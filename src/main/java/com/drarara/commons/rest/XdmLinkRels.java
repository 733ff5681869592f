/*
 * Builds relation URNs by adding a fixed namespace prefix to a local name; the class cannot be
 * instantiated.
 */
package com.drarara.commons.rest;

import java.util.Objects;

public final class XdmLinkRels {

    public static final String PREFIX = "urn:drarara.mdm:rels/";

    private XdmLinkRels() {}

    /**
     * For example xdmRelation("x") returns "urn:drarara.mdm:rels/x".
     */
    public static String xdmRelation(String localRelation) {
        // Rejects null here, because plain concatenation would otherwise produce the text "null".
        Objects.requireNonNull(localRelation);
        return PREFIX + localRelation;
    }

}
