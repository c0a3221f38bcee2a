package cn.com.quararix.framework.plugin;

/**
 *
 * Used to get QuararixPlugin's instance
 *
 */
public class QuararixPluginManager {
    /**
     * Always a QuararixPlugin; a custom plugin means changing that class.
     */
    static private IQuararixPlugin instance = new QuararixPlugin();

    public static IQuararixPlugin getPlugin() {
        return instance;
    }
}
