package com.drarara.commons.ws;

import com.drarara.commons.util.lang.StringWrapper;

/**
 * Identifies a group of web services; built by the caller from the group's string ID.
 */
public class WSGroupID extends StringWrapper {

	/**
	 * Equality goes by the string, so two IDs built from "calc" are the same map key.
	 */
	public WSGroupID(String pStringID) {
		super(pStringID);
	}
}
