/*
 * Lets the host treat every module alike, configuring, querying and releasing each through these
 * calls.
 */
package com.daldavel.module.manager;

/**
 * What every module offers its host: its name, version and permissions, its log switch, the app
 * id that identifies the game, and its release.
 */
public interface Modulable {
	void setLogged(boolean logged);

	void setAppIdForIdentity(String appId);

	String[] getPermission();

	String getName();

	String getVersion();

	void destroy();
}
