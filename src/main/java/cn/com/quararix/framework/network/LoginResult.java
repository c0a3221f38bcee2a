package cn.com.quararix.framework.network;

/**
 * 登录结果
 */
public enum LoginResult {
    /**
     * 登录成功
     */
    SUCCEED, 
    /**
     * 已经登录过了
     */
    ALREADY, 
    /**
     * 登录失败
     */
    FAIL, 
    /**
     * 帐号或密码错误
     */
    FAIL_USER_PASSWORD_ERROR, 
    /**
     * 首次登录
     */
    FIRSTLOGIN, 
    /**
     * 需要注册
     */
    REQUIREREGISTER, 
    /**
     * 拒绝
     */
    REJECT, 
    /**
     * 审核中...
     */
    AUDITING, 
    /**
     * 离线登录
     */
    OFFLINE
}
