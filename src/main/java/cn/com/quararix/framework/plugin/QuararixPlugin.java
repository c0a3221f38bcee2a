package cn.com.quararix.framework.plugin;

/**
 *
 * Default plugin implementation; override its methods to customize behaviour.
 *
 */
public class QuararixPlugin extends AbstractQuararixPlugin {
}
