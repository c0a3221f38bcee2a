/*
 * Declares one callback receiving the login name, password and server URL.
 */
package cn.com.quararix.framework.plugin;

/**
 * QuararixPlugin interface
 */
public interface IQuararixPlugin {
    void onBeforeLogin(String loginName, String password, String serverUrl);
}
