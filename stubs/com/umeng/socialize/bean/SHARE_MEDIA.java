// Stand-in for Umeng's social SDK, which is not served: the platforms the app logs in and shares to,
// each with the package of its app.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ("QQ", "com.tencent.mobileqq"),
    WEIXIN("微信", "com.tencent.mm"),
    SINA("新浪微博", "com.sina.weibo");

    private final String name;
    public final String packageName;

    SHARE_MEDIA(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }
}
