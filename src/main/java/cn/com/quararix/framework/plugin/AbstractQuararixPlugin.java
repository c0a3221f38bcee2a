/*
 * Implements IQuararixPlugin with an empty hook, so subclasses override only what they need.
 */
package cn.com.quararix.framework.plugin;

/**
 *
 * Abstract QuararixPlugin
 *
 */
public class AbstractQuararixPlugin implements IQuararixPlugin {
    @Override
    public void onBeforeLogin(String loginName, String password, String serverUrl) {
    }
}
