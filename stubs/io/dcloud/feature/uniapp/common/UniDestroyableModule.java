// Stand-in for the uni-app host runtime's module base that the host destroys with its page.
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.common.WXModule;

public abstract class UniDestroyableModule extends WXModule {
    public abstract void destroy();
}
