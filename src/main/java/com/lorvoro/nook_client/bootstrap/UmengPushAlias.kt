package com.lorvoro.nook_client.bootstrap

/** 友盟 alias 的 `type`（[PushAgent.setAlias] / [PushAgent.deleteAlias]），固定常量。 */
object UmengPushAlias {
    /**
     * setAlias and deleteAlias both use this, so they act on the same alias type.
     */
    const val ALIAS_TYPE = "nook"
}
