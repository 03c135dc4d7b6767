package com.zenrivel.mobile.json

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.PostUtils

// The module worksheet's JSON (GET modules/{m}/worksheet: media_list of sections), as the worksheet
// screen reads it; the same keys as its PDF export (WorksheetPdfViewModel): a section's paragraphs
// are its groups, a block's subtitle is its text.

fun JsonObject?.getTitle(): String? = PostUtils.getTitle(this)

fun JsonObject?.getDescription(): String? = PostUtils.getDescription(this)

fun JsonObject?.getParagraphs(): JsonArray? = PostUtils.getGroups(this)

fun JsonObject?.getBlocks(): JsonArray? = PostUtils.getBlocks(this)

fun JsonObject?.getSubtitle(): String? = PostUtils.getText(this)
