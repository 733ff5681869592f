package com.drarara.commons.ws;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A group of web services started and stopped together.
 */
public class WSGroup {

	private final WSGroupID mGroupID;

	private final List<WSImplementation> mImplementations;

	public WSGroup(WSGroupID pGroupID, List<WSImplementation> pImplementations) {
		mGroupID = pGroupID;
		// Copied, so later changes to the caller's list do not change the group.
		mImplementations = new ArrayList<WSImplementation>(pImplementations);
	}

	public WSGroupID getGroupID() {
		return mGroupID;
	}

	/**
	 * The servlet alias of each implementation, in order.
	 */
	public List<String> getAllAliases() {
		// A new list on each call, one alias per implementation; duplicates are kept.
		List<String> aliases = new ArrayList<String>();
		for (WSImplementation impl : mImplementations) {
			aliases.add(impl.getServletAlias());
		}
		return aliases;
	}

	/**
	 * The aliases whose "?wsdl" serves the group's WSDLs.
	 */
	public Set<String> getPublicAliases() {
		// Duplicate aliases are dropped; the first-seen order is kept.
		return new LinkedHashSet<String>(getAllAliases());
	}
}
