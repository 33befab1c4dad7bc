/*
 * Registers the only route of group "camera", mapping "/camera/main" to CameraActivity;
 * ARouter$$Root$$Camera directs the router to this class.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.lorvoro.nook_client.photo.page.CameraActivity;

import java.util.Map;

public class ARouter$$Group$$camera implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // The key, the stored path and the group "camera" must stay in step with that root entry, or
    // lookups miss.
    atlas.put("/camera/main", RouteMeta.build(RouteType.ACTIVITY, CameraActivity.class, "/camera/main", "camera", null, -1, Integer.MIN_VALUE));
  }
}
