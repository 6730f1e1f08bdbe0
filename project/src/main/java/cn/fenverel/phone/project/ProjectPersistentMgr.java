/*
 * Declares the storage a project works through: raw entity bytes, per-API managers, Java sources,
 * and locations for code, media, libraries and sessions.
 */
package cn.fenverel.phone.project;

import cn.fenverel.phone.api.ApiPersistentMgr;

import java.util.Map;

/**
 * 
 * project uses this mgr to manage its persistent activity
 * 
 */
public interface ProjectPersistentMgr {
    public boolean storeProjectEntityData(byte[] entityData);

    /**
     * Read counterpart of storeProjectEntityData; the bytes are opaque at this level.
     */
    public byte[] getProjectEntityData();

    public ApiPersistentMgr getApiPersistentMgr(String apiId);

    public byte[] getApixDesriptionData();

    public Map getJavaSources();

    public String getUserLogicJavaSrcLoc();

    public String getUserLogicClazzBinLoc();

    public String getProjectMediaLoc(String projectId);

    public String getThirdPartyLibsLoc();

    public PersistentType getPersitentType();

    public void persist();

    public String getSessionFileLoc(String projectId);

    public String getProjectLoc();

    public byte[] getResource(String name);
}
