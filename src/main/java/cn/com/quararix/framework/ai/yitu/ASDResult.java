/*
 * Mutable holder for one recognition response: request id, integer return code, message and result
 * text. The request id has a setter but no getter, so this class never hands it back.
 */
package cn.com.quararix.framework.ai.yitu;

/**
 * 亿图语音识别结果
 */
public class ASDResult {
    private String requestId;
    private int    rtn;
    private String message;
    private String result;

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getRtn() {
        return rtn;
    }

    public void setRtn(int rtn) {
        this.rtn = rtn;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
