package com.drarara.commons.rest;

/**
 * Tells renderers whether a rel's links or embedded resources are written as a single value or an
 * array; getRelSemantic in Representation returns NATURAL for any rel not set.
 */
public enum RelSemantic {
    /**
     * Resource pointed-at by the rel is expected to be unique within the context of the resource. Typical use-case: self / canonical.
     * Not supposed to be rendered as an array in JSon link structures.
     */
    SINGLETON,
    /**
     * There is expected to be multiples of the resource pointed-at by the rel. Typical use-case: item / previous etc.. Supposed to be
     * rendered as an array in JSON link structures
     */
    COLLECTION,
    /**
     * For some rel - mostly the independent structures (content embedded or as normal links) - both singleton and collection forms exist. For
     * such links, this is the default. Same as COLLECTION, those links should always be rendered as arrays - even if only one link is given for
     * a rel.
     */
    NATURAL
}
