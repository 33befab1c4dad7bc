/*
 * Group names passed to native setFilter; both entries share "ColorGrading".
 */
package com.lorvoro.nook_client.photo.renderer

enum class FilterGroup(val groupName: String) {
    CameraColorFilter("ColorGrading"),
    LutFilter("ColorGrading")
}
