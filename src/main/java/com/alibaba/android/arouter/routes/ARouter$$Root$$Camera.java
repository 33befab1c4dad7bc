/*
 * Tells the router which class holds group "camera" by storing the class, not an instance, under
 * that group name.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

public class ARouter$$Root$$Camera implements IRouteRoot {
  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    // Put replaces any earlier class mapped to "camera".
    routes.put("camera", ARouter$$Group$$camera.class);
  }
}
