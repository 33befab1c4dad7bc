/*
 * Registers the only route of group "base": the path "/base/web" resolves to WebActivity as an
 * ACTIVITY route.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.lorvoro.nook_client.baselib.webView.WebActivity;

import java.util.Map;

public class ARouter$$Group$$base implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // The group string "base" must match both the path's first segment and the name that
    // ARouter$$Root$$BaseLib maps to this class.
    atlas.put("/base/web", RouteMeta.build(RouteType.ACTIVITY, WebActivity.class, "/base/web", "base", null, -1, Integer.MIN_VALUE));
  }
}
