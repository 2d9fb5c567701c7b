// Stand-in for the uni-app host runtime's callback type: the page's function handed to a module.
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

public interface UniJSCallback extends JSCallback {
}
