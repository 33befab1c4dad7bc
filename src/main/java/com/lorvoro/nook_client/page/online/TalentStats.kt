/*
 * Holds six integer scores, one each for wealth, emotion, social, art, diet and sport.
 */
package com.lorvoro.nook_client.page.online

data class TalentStats(
    val wealth: Int,
    val emotion: Int,
    val social: Int,
    val art: Int,
    val diet: Int,
    val sport: Int
)
