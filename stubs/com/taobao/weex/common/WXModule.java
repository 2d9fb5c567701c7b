// Stand-in for the host runtime's module base: the host sets mUniSDKInstance before a page calls
// the module and forwards permission results to it.
package com.taobao.weex.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class WXModule {
    public UniSDKInstance mUniSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
