package com.drarara.commons.rest.jaxrs;

import com.google.common.base.Preconditions;

import jakarta.ws.rs.core.UriInfo;

import java.util.List;

public abstract class UriInfoUtils {

    /**
     * This method returns the request URI matching the current resource instance (ie the non sub any resource endpoint).
     */
    public static String getCurrentResourceClassInstanceUri(final UriInfo uriInfo) {
        Preconditions.checkNotNull(uriInfo);

        // Both lists are empty before resource matching, so calling this too early fails here.
        if (uriInfo.getMatchedResources().isEmpty()) {
            throw new IllegalArgumentException(
                    "uriInfo has no matched resources. It might have been init prior to resource matching");
        }

        if (uriInfo.getMatchedURIs().isEmpty()) {
            throw new IllegalArgumentException(
                    "uriInfo has no matched URIs. It might have been init prior to resource matching");
        }

        List<Object> matchedResources = uriInfo.getMatchedResources();
        List<String> matchedURIs = uriInfo.getMatchedURIs();

        // We expect matchedURIs to contain one additional element (ie the current uri), if this is the not the case
        // see implementation is not aligned with the spec (that may have changed)

        // e.g.
        // Requested URI: /root/sub-resource-loc
        // and sub-resource-loc returns an instance of ChildResource(parent ignored for clarity reasons)
        // matchedURIs => {"sub-resource-loc", "root/sub-resource-loc"}
        // matchedResources => {root, ChildResource}

        if (matchedURIs.size() == matchedResources.size()) {
            return matchedURIs.get(0);
        } else if (matchedURIs.size() == matchedResources.size() + 1) {
            // One extra URI means the first entry is the current sub-resource method URI, so the
            // second is the resource instance.
            return matchedURIs.get(1);
        } else {
            throw new IllegalStateException("Unexpected matchedURIs / matchedResources");
        }
    }

}
