package com.lorvoro.nook_client.ui.components

import com.google.gson.reflect.TypeToken

// Gson 泛型反序列化用的 TypeToken。
private class RegionListTypeToken : TypeToken<List<RegionNode>>()
