/*
 * Starts frame extraction by calling load on the given extractor.
 */
package com.lorvoro.nook_client.baselib.customViews

fun loadFrameExtractor(frameExtractor: VideoFrameView.VideoFrameExtractor) {
    frameExtractor.load()
}
