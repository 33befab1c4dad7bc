/*
 * Tells the router which class holds group "base" by storing the class itself, not an instance,
 * under that group name.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

public class ARouter$$Root$$BaseLib implements IRouteRoot {
  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    // Put replaces any earlier class mapped to "base".
    routes.put("base", ARouter$$Group$$base.class);
  }
}
