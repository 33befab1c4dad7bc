package com.lorvoro.nook_client

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * 应用级 Glide 模块，用于生成 Glide Generated API。
 */
@GlideModule
class NookGlideModule : AppGlideModule()
