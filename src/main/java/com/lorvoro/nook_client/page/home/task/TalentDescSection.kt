/*
 * Holds a titled section with a list of tags and a description.
 */
package com.lorvoro.nook_client.page.home.task

data class TalentDescSection(
    val title: String,
    val tags: List<String>,
    val description: String
)
