package com.drarara.commons.ws;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.service.http.HttpService;

/**
 * This class manages the publication of a set of Web Service groups.
 */
public abstract class AbstractWebServiceManager {

	/**
	 * Map<WebServiceGroupID, WebServiceGroup> of the currently running Web
	 * Service Groups.
	 */
	protected Map<WSGroupID, WSGroup> mRunningWebServiceGroups;

	/**
	 * A WSGroupID is added here when it cannot be published due to exception.
	 */
	protected Set<Object> mWebServiceGroupsInError;

	/**
	 * The {@link WSExporter} that publishes/stop the web service.
	 */
	protected WSExporter mWebServiceExporter;

	protected AbstractWebServiceManager() {
		// Every read and write of either collection below locks on this map, so the error set is
		// guarded by the same monitor.
		mRunningWebServiceGroups = new HashMap<WSGroupID, WSGroup>();
		mWebServiceGroupsInError = new HashSet<Object>();
		mWebServiceExporter = new WSExporter();
	}

	/**
	 * To be called in case of an OSGI container by the HttpService.
	 * 
	 * @param pHttpService
	 */
	public void bindHTTPService(HttpService pHttpService) {
		mWebServiceExporter.bindHTTPService(pHttpService);
	}

	/**
	 * To be called in case of an OSGI container by the HttpService.
	 * 
	 * @param pHttpService
	 */
	public void unbindHTTPService(HttpService pHttpService) {
		mWebServiceExporter.unbindHTTPService(pHttpService);
	}

	/**
	 * Returns if given WSGroup is currently running or not.
	 * 
	 * @return true if the given group is running
	 */
	public boolean isRunning(WSGroupID pGroupID) {
		// Held so the check does not interleave with a start or stop running on another thread.
		synchronized (mRunningWebServiceGroups) {
			return mRunningWebServiceGroups.containsKey(pGroupID);
		}
	}
	
	/**
	 * Returns if the named WSGroup is known to be in error or not.
	 * @param pGroupID
	 * @return true if the given group failed to start
	 */
	public boolean isError(WSGroupID pGroupID) {
		synchronized (mRunningWebServiceGroups) {
			return mWebServiceGroupsInError.contains(pGroupID);
		}
	}

	/**
	 * Returns the list of running WSGroupID.
	 * 
	 * @return the list of WSGroupIDs.
	 */
	public Set<WSGroupID> getRunningGroupIDs() {
		// A copy taken under the lock, so a later start or stop does not change it while the caller
		// iterates.
		synchronized (mRunningWebServiceGroups) {
			return Collections.unmodifiableSet(new HashSet<WSGroupID>(mRunningWebServiceGroups.keySet()));
		}
	}

	/**
	 * This method is called to control all running/requested Web Service. A
	 * wished {@link WSGroup} is started if it is not running. A running
	 * {@link WSGroup} that is not wished is stopped.
	 * 
	 * @param pWishedGroupIDs
	 *            the IDs of the {@link WSGroup}s that must be exposed
	 *            as Web Services.
	 */

	protected void updateStartedGroups(Set<WSGroupID> pWishedGroupIDs) {
		synchronized (mRunningWebServiceGroups) {
			// The key set is a live view; both difference sets are copied out first because
			// stopGroup removes from this map while the loop runs.
			Set<WSGroupID> runningGroupsIDs = mRunningWebServiceGroups.keySet();
			Set<WSGroupID> groupsToStart = new HashSet<WSGroupID>(
					pWishedGroupIDs);
			groupsToStart.removeAll(runningGroupsIDs);
			Set<WSGroupID> groupsToStop = new HashSet<WSGroupID>(
					runningGroupsIDs);
			groupsToStop.removeAll(pWishedGroupIDs);
			// Stops run before starts, so an alias held by a group leaving the wished set is freed
			// before a new group may claim it.
			for (WSGroupID groupID : groupsToStop) {
				stopGroup(groupID);
			}
			for (WSGroupID groupID : groupsToStart) {
				// A RuntimeException here aborts the remaining starts; groups already started stay
				// running.
				startGroup(groupID);
			}
		}
	}

	/**
	 * 
	 * This method stops a running {@link WSGroup}.
	 * 
	 * @param pGroupID
	 */
	public void stopGroup(WSGroupID pGroupID) {
		synchronized (mRunningWebServiceGroups) {
			// A group that is not running has nothing to stop.
			WSGroup wsgroup = mRunningWebServiceGroups.get(pGroupID);
			if (wsgroup == null) {
				return;
			}
			for (String servletAlias : wsgroup.getAllAliases()) {
				mWebServiceExporter.stopService(servletAlias);
			}

			// Removed only after every alias has been stopped; if stopService throws, the group
			// stays listed as running.
			mRunningWebServiceGroups.remove(pGroupID);
		}
	}

	/**
	 * Starts a group of given ID.
	 * 
	 * @param pGroupID
	 */
	public void startGroup(WSGroupID pGroupID) {
		synchronized (mRunningWebServiceGroups) {
			List<WSImplementation> startedImplementations = new ArrayList<WSImplementation>();
			try {
				List<WSImplementation> wsImplementations = createWSImplementations(pGroupID);
				// The group is built before any service starts, but it is recorded as running only
				// after all of them started.
				WSGroup group = new WSGroup(pGroupID, wsImplementations);
				for (WSImplementation wsImpl : wsImplementations) {
					// If a later service fails, the ones already started for this group are stopped
					// again below and the group is not put in the running map.
					mWebServiceExporter.startService(wsImpl);
					startedImplementations.add(wsImpl);
				}
				mRunningWebServiceGroups.put(pGroupID, group);
				// A successful start clears any earlier failure mark for this ID.
				mWebServiceGroupsInError.remove(pGroupID);
			} catch (RuntimeException e) {
				for (WSImplementation wsImpl : startedImplementations) {
					mWebServiceExporter.stopService(wsImpl.getServletAlias());
				}
				mWebServiceGroupsInError.add(pGroupID);
				throw e;
			}
		}
	}

	/**
	 * Starts the group given by its string ID.
	 * 
	 * @param pGroupStringID
	 */
	public void startGroup(String pGroupStringID) {
		// The lookup result holds only known string IDs, so an unknown ID shows up as a missing
		// key.
		Map<String, WSGroupID> groupIDs = getWSGroupIDsForStringIDs(Collections
				.singleton(pGroupStringID));
		if (groupIDs.containsKey(pGroupStringID)) {
			startGroup(groupIDs.get(pGroupStringID));
		} else {
			// TODO better exception
			throw new RuntimeException("No WSGroup with string ID " + pGroupStringID);
		}
	}

	/**
	 * Stops the group given by its string ID.
	 * 
	 * @param pGroupStringID
	 */
	public void stopGroup(String pGroupStringID) {
		Map<String, WSGroupID> groupIDs = getWSGroupIDsForStringIDs(Collections
				.singleton(pGroupStringID));
		if (groupIDs.containsKey(pGroupStringID)) {
			stopGroup(groupIDs.get(pGroupStringID));
		} else {
			// TODO better exception
			throw new RuntimeException("No WSGroup with string ID " + pGroupStringID);
		}
	}

	/**
	 * Returns the {@link WSGroupID}s for the given string IDs.
	 * 
	 * @param pGroupStringIDs
	 * @return the {@link WSGroupID} for each known string ID
	 */
	protected abstract Map<String, WSGroupID> getWSGroupIDsForStringIDs(
			Set<String> pGroupStringIDs);

	/**
	 * Returns the WSDL aliases that points to the given {@link WSGroup}
	 * 
	 * @param pGroupID
	 * @return public aliases for given {@link WSGroup}, empty if not running
	 */
	public Set<String> getPublicWSDLAliases(WSGroupID pGroupID) {
		synchronized (mRunningWebServiceGroups) {
			WSGroup group = mRunningWebServiceGroups.get(pGroupID);
			if (group == null) {
				return Collections.emptySet();
			} else {
				return group.getPublicAliases();
			}
		}
	}

	/**
	 * Returns the list of {@link WSImplementation} that must be published
	 * 
	 * @param pGroupID
	 * @return the list of {@link WSImplementation}
	 */
	protected abstract List<WSImplementation> createWSImplementations(
			WSGroupID pGroupID);

	protected void stopAllGroups() {
		// An empty wished set makes every running group a group to stop and none a group to start.
		updateStartedGroups(Collections.<WSGroupID>emptySet());
	}
}
