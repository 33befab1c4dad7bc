package com.lorvoro.nook_client.page.home.task

// Default content type for duration chips: none.
private object DurationContentTypeDefault : (Any?) -> Nothing? {
    /**
     * Returning null for every item gives all chips one shared content type.
     */
    override fun invoke(value: Any?): Nothing? = null
}
