/**
 * Makes parameters and return values in this package non-null unless marked otherwise.
 */
@ParametersAndReturnValuesAreNonnullByDefault
package com.drarara.commons.rest.jaxrs;

import com.drarara.commons.util.annotations.ParametersAndReturnValuesAreNonnullByDefault;
