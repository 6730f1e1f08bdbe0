/*
 * Declares the settings view of a project: identity and alias, ports, the APIs it holds, image
 * thresholds, timeouts and thread counts, root URLs and feature flags. It includes a few mutators
 * and a save step that writes through a caller-supplied persistence manager.
 */
package cn.fenverel.phone.project;

import cn.fenverel.phone.api.Api;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ControlledProject {
	public boolean isDirty();

	public String getReqAcceptTypes();

	public String getRspContentTypes();

	public String getId();

	public String getAliasName();

	public void setAliasName(String aliasName);

	public int getPort();

	public int getShadowPort();

	public void setPort(int port);

	public void setShadowPort(int shadowPort);

	/**
	 * Returns a raw List, so callers must cast the elements themselves.
	 */
	public List getApiIds();

	public Api getApi(String apiId);

	public int getImageWidthThreshold();

	public int getImageHeightThreshold();

	public String getRspHanlderClassBinaryName(String apiId);

	public Api getApiByAliasName(String aliasName);

	public boolean isMediaCaptureFromTxtResponseEnabled();

	public boolean isImageInTxtQuickResponseEnabled();

	public int getIdleConnectionTimeoutInSeconds();

	public int getConnectionTimeoutInMS();

	public int getOutgoingWorkerThreads();

	public int getIncomingWorkerThreads();

	public int getIncomingAcceptorThreads();

	public boolean isLocationQuickupEnabled();

	/**
	 * The persistence manager is passed in on each call rather than fixed by this interface.
	 */
	public void save(ProjectPersistentMgr persistentMgr);

	public void addRootUrl(String rootUrl);

	public Set listRootUrls();

	public String getSpringBoardManager();

	public String getProjectSourceLoc();

	public Map getIwResources();
}
