package com.lorvoro.nook_client.page.energy

/** The six talent axes shown on the energy page (advantage / risk summary). */
enum class EnergyDimension {
    WEALTH,
    EMOTION,
    SOCIAL,
    SPORT,
    ART,
    DIET,
}
