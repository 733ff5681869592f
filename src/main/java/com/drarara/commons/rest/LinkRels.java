/*
 * Holds string constants for common link relation names. The protected constructor throws, so
 * neither this class nor a subclass can be instantiated.
 */
package com.drarara.commons.rest;

/**
 * Commonly used Link Relations.
 */
public class LinkRels {

    /**
     * Throwing here blocks creation even through a subclass, which the protected access would
     * otherwise allow.
     */
    protected LinkRels() {
        throw new UnsupportedOperationException("This class cannot be instantiated!");
    }

    public static final String SELF = "self";
    public static final String DESCRIBED_BY = "describedby";
    public static final String DESCRIBES = "describes";
    public static final String ITEM = "item";
    public static final String COLLECTION = "collection";
    public static final String RELATED = "related";
    public static final String NEXT = "next";
    public static final String PREV = "prev";
    public static final String FIRST = "first";
    public static final String LAST = "last";
    public static final String ICON = "icon";
    public static final String UP = "up";
    public static final String PROFILE = "profile";
    public static final String INDEX = "index";
    public static final String EDIT = "edit";
    public static final String CANONICAL = "canonical";
    public static final String SEARCH = "search";
}
