package com.drarara.commons.rest.hal;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.module.SimpleSerializers;
import com.drarara.commons.rest.Link;

import java.util.Arrays;

/**
 * Adds HAL format support to Jackson by :
 * 
 * <ul>
 * <li>adding a {@link RepresentationSerializer} for
 * {@link com.drarara.commons.rest.Representation} objects, automatically
 * adding links and embedded properties</li>
 * <li>converting {@link Link} properties from java methods to HAL properties
 * (using mixin annotations)</li>
 * <li>allowing the {@link com.drarara.commons.rest.Representation#getContent()}
 * to be serialized at the root of the HAL document</li>
 * </ul>
 * 
 * Links and embedded properties can be uniquely indicated, or represented as
 * collections. In order to keep the JSON response clean and as-specified, we
 * serialize every iterable object to a "collection" and add additional
 * unboxing based on the {@link com.drarara.commons.rest.Representation}'s
 * indication of whether a particular relation is a collection, singleton or
 * option.
 * 
 */
public class HalModule extends com.fasterxml.jackson.databind.Module {

    @Override
    public String getModuleName() {
	// The module name is the simple class name, so every instance reports the same name.
	return this.getClass().getSimpleName();
    }

    @Override
    public Version version() {
	return Version.unknownVersion();
    }

    @Override
    public void setupModule(SetupContext context) {
	// Applying the mixin to Link strips "rel" from each link and drops unset optional fields,
	// since the rel already appears as the key under "_links".
	context.setMixInAnnotations(Link.class, LinkMixin.class);
	// Only Representation gets a custom serializer here; links and embedded maps are handled
	// inside it rather than registered on their own.
	context.addSerializers(new SimpleSerializers(Arrays.<JsonSerializer<?>> asList( //
		new RepresentationSerializer()//
	)));
    }

}
