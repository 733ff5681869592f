/*
 * Holds the settings for shallow ETag processing. These are the media types to tag (JSON by
 * default), a global disable switch and the hash function (MD5 by default). The support class
 * reads all three while handling each message.
 */
package com.drarara.commons.rest.etag;

import com.google.common.collect.ImmutableList;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.drarara.commons.util.collections.GuavaCollectors;
import com.drarara.commons.util.lang.SystemProperties;

import jakarta.ws.rs.core.MediaType;

import java.util.List;

public class ShallowEtagConfig {
    private List<MediaType> enabledMediaTypes = ImmutableList.of(MediaType.APPLICATION_JSON_TYPE);

    /**
     * Read once, when the instance is built, from a boolean system property that defaults to
     * false.
     */
    private boolean etagDisabled = SystemProperties.booleanProp("com.drarara.mdm..dataui.infra.etag.disableEtag", false);
    private HashFunction hashFunction = Hashing.md5();

    public void setHashFunction(HashFunction hashFunction) {
        this.hashFunction = hashFunction;
    }

    public HashFunction getHashFunction() {
        return hashFunction;
    }


    /**
     * Set mimetypes to be processed for sendind ETag
     * 
     * @param mediaTypes list of mime-types to be processed for sending ETags
     */
    public void setEnabledMediaTypes(List<String> mediaTypes) {
        // Replaces the whole list; each string is parsed with MediaType.valueOf, and a malformed
        // one throws IllegalArgumentException.
        this.enabledMediaTypes = mediaTypes.stream().map(t -> MediaType.valueOf(t)).collect(GuavaCollectors.toImmutableList());
    }

    boolean isMediaTypeEnabled(MediaType mediaType) {
        return enabledMediaTypes.stream().anyMatch(mt -> mt.isCompatible(mediaType));
    }

    public boolean isEtagDisabled() {
        return etagDisabled;
    }

    public void setEtagDisabled(boolean etagDisabled) {
        this.etagDisabled = etagDisabled;
    }
}
