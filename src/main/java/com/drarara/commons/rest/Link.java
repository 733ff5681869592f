/*
 * An immutable hypermedia link made of an href and a relation, with an optional name, profile,
 * title and deprecation URI. The templated flag is derived from the href whenever an instance is
 * built. Each with method returns a new copy with one field changed and the flag recomputed.
 * toString renders the link in HTTP Link header style.
 */
package com.drarara.commons.rest;

import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class Link {

    /**
     * This matches any brace pair with at least one character inside, anywhere in the string. For
     * example, "/users/{id}" counts as templated, but "/users/{}" does not.
     */
    private static final Pattern URI_TEMPLATE_PATTERN = Pattern.compile("\\{.+\\}");

    static boolean isUriTemplate(String href) {
        return URI_TEMPLATE_PATTERN.matcher(href).find();
    }

    /**
     * Profile links carry the fixed rel "profile".
     */
    public static Link profileLink(String profileUri) {
        return of(profileUri, "profile");
    }

    public static Link of(String href) {

        return new Link(Objects.requireNonNull(href));
    }

    public static Link of(String href, String rel) {

        return new Link(Objects.requireNonNull(href), Objects.requireNonNull(rel));
    }


    private final String rel;

    private final String href;

    private final boolean templated;

    @Nullable
    private final String name;

    @Nullable
    private final String profile;

    @Nullable
    private final String title;

    @Nullable
    private final String deprecation;

    /**
     * Here rel and href are left null, which every other constructor rejects.
     */
    protected Link() {
        this.rel = null;
        this.href = null;
        this.name = null;
        this.profile = null;
        this.templated = false;
        this.title = null;
        this.deprecation = null;
    }


    public Link(String href) {

        // A link built from an href alone gets the rel "self".
        this(href, "self");
    }

    public Link(String href, String rel) {

        this(href, rel, null);
    }

    public Link(String href, String rel, @Nullable String name) {

        this(href, rel, name, null, null, null);
    }

    /**
     * Every public constructor and copy method ends here. A null rel or href throws
     * NullPointerException.
     */
    private Link(String href, String rel, @Nullable String name, @Nullable String profile, @Nullable String title, @Nullable String deprecation) {

        this.rel = Objects.requireNonNull(rel);
        this.href = Objects.requireNonNull(href);
        this.name = name;
        this.profile = profile;
        // The flag always follows the href. For example, "/orders/{id}" gives true.
        this.templated = isUriTemplate(href);
        this.title = title;
        this.deprecation = deprecation;

    }

    public String getHref() {
        return href;
    }

    public String getRel() {
        return rel;
    }

    public boolean isTemplated() {

        return templated;
    }

    @Nullable
    public String getName() {

        return name;
    }

    @Nullable
    public String getProfile() {

        return profile;
    }

    /**
     * Returns the link title.
     */
    @Nullable
    public String getTitle() {

        return title;
    }

    /**
     * Returns the link deprecation URI.
     */
    @Nullable
    public String getDeprecation() {
        return deprecation;
    }

    @Override
    public String toString() {

        if (name == null) {
            // Profile, title and deprecation are not rendered. For example, href "/a" with rel
            // "self" gives </a>; rel="self".
            return String.format("<%s>; rel=\"%s\"", href, rel);
        } else {
            return String.format("<%s>; rel=\"%s\"; name=\"%s\"", href, rel, name);
        }
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Link link = (Link) o;
        // Title takes no part in equality, so two links that differ only in title are equal.
        return (templated == link.templated) && (rel.equals(link.rel)) && (href.equals(link.href)) && (Objects.equals(name, link.name)) && (Objects.equals(profile, link.profile)) && Objects.equals(deprecation, link.deprecation);
    }

    @Override
    public int hashCode() {
        // Links that are equal always agree on these five fields, so their hashes match even
        // without title and deprecation.
        return Objects.hash(rel, href, name, profile, templated);
    }

    /**
     * Returns a copy of the {@link Link} carrying the name.
     *
     * @param name the name to set for the link.
     * @return a copy of this {@link Link} with the given name attached.
     */
    public Link withName(String name) {

        // Passing a null name throws. All other fields, including title and deprecation, carry
        // over.
        return new Link(href, rel, Objects.requireNonNull(name), profile, title, deprecation);
    }

    public Link withProfile(String profile) {

        return new Link(href, rel, name, Objects.requireNonNull(profile), title, deprecation);
    }

    public Link withHref(String href) {

        // The templated flag is recomputed for the new href through the private constructor.
        return new Link(Objects.requireNonNull(href), rel, name, profile, title, deprecation);
    }

    public Link withRel(String rel) {

        return new Link(href, Objects.requireNonNull(rel), name, profile, title, deprecation);
    }

    public Link withSelfRel() {

        return withRel("self");
    }

    /**
     * Returns a copy of the {@link Link} carrying the title.
     *
     * @return a copy of this {@link Link} with the given title attached.
     */
    public Link withTitle(String title) {

        // A null title throws. Because rel is already non-null, its check here always passes.
        return new Link(href, Objects.requireNonNull(rel), name, profile, Objects.requireNonNull(title), deprecation);
    }

    /**
     * Returns a copy of the {@link Link} carrying the deprecation URI.
     *
     * @return a copy of this {@link Link} with the given deprecation attached.
     */
    public Link withDeprecation(String deprecation) {

        // A null deprecation URI throws. All other fields carry over unchanged.
        return new Link(href, Objects.requireNonNull(rel), name, profile, title, Objects.requireNonNull(deprecation));
    }

}
