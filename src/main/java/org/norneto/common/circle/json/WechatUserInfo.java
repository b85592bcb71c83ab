/*
 * Holds a profile that can only be read after parsing. The profile screen treats sex values 1 and
 * 2 as the two it knows. It builds the avatar address from localImageUrl, with localImageVersion
 * added as a query.
 */
package org.norneto.common.circle.json;

/**
 * A user's profile.
 */
public class WechatUserInfo {
    private String openId;
    private String nickName;
    private int sex;
    private String country;
    private String province;
    private String city;
    private String localImageUrl;
    private long localImageVersion;

    public String getOpenId() {
        return openId;
    }

    public String getNickName() {
        return nickName;
    }

    public int getSex() {
        return sex;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getLocalImageUrl() {
        return localImageUrl;
    }

    public long getLocalImageVersion() {
        return localImageVersion;
    }
}
