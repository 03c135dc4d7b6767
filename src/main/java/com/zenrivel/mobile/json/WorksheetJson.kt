package com.zenrivel.mobile.json

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.jArr
import com.zenrivel.mobile.repository.jStr

// The module worksheet's JSON (GET modules/{m}/worksheet: media_list of sections), as the worksheet
// screen reads it; the same keys as its PDF export (WorksheetPdfViewModel): a section's paragraphs
// are its groups, a block's subtitle is its text.

fun JsonObject?.getTitle(): String? = jStr("title")

fun JsonObject?.getDescription(): String? = jStr("description")

fun JsonObject?.getParagraphs(): JsonArray? = jArr("groups")

fun JsonObject?.getBlocks(): JsonArray? = jArr("blocks")

fun JsonObject?.getSubtitle(): String? = jStr("text")
