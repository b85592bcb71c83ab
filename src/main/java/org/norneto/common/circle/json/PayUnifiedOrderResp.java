/*
 * Carries the fields of one payment order, which can only be read after parsing. Every field, the
 * timestamp included, is kept as a string.
 */
package org.norneto.common.circle.json;

/**
 * A payment order, with what WeChat needs to pay it.
 */
public class PayUnifiedOrderResp {
    private String appid;
    private String partnerid;
    private String prepayid;
    private String noncestr;
    private String timestamp;
    private String packageName;
    private String sign;

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSign() {
        return sign;
    }
}
