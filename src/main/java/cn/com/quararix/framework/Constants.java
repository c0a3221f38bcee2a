package cn.com.quararix.framework;

/**
 * Timeouts are in seconds, so 900 is 15 minutes. The Jump keys hold the user and password passed
 * in launch extras; IsJump says whether they apply.
 */
public interface Constants {
	  /**
     * 系统允许的用户登录失败最大次数
     */
    int MAX_FAULT_COUNT = 5;
    /**
     * 设置登录时的连接超时   时间(单位：秒) 
     */
    int CONNECT_TIME_OUT = 5;
    /**
     * 设置登录时的读写超时   时间(单位：秒)  15分钟
     */
    int READWRITE_TIME_OUT = 900;
    
    /**
     * USERNAME  Key
     */
    String USERNAME = "UserName";
    
    /**
     * PASSWORD Key
     */
    String PASSWORD = "Password";
    
    /**
     * 分享参数USERNAME  Key
     */
    String JUMPUSERNAME = "JumpUserName";
    
    /**
     * 分享参数PASSWORD Key
     */
    String JUMPPASSWORD = "JumpPassword";
    
    /**
     * 分享参数ISJUMP  Key：是否为分享状态
     */
    String ISJUMP = "IsJump";
    
    /**
     * SAVEPASSWORD  Key：是否保存密码
     */
    String SAVEPASSWORD = "SavePassword";
    
    /**
     * 服务器设置Key
     */
    String SERVER_SETTING = "ServerSetting";
}
