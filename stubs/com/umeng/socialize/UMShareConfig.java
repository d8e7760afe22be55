// Stand-in for Umeng's social SDK, which is not served: login settings. The stand-in always asks
// the platform's app, so the setting changes nothing.
package com.umeng.socialize;

public class UMShareConfig {
    public void isNeedAuthOnGetUserInfo(boolean need) {
    }
}
