package com.zenrivel.mobile.util

import android.content.Intent
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.PostUtils
import kotlin.reflect.KProperty

/** Delegate that keeps a [JsonObject] extra of an [Intent], as JSON text, under the key [inlineProperty]. */
internal inline class IntentJsonExtras(val inlineProperty: String) {
    /**
     * Parsed with the shared PostUtils.gson Gson instance. A null intent or a missing extra gives
     * null.
     */
    operator fun getValue(intent: Intent?, property: KProperty<*>): JsonObject? =
        intent?.getStringExtra(inlineProperty)?.let { PostUtils.gson.fromJson<JsonObject>(it, JsonObject::class.java) }

    /**
     * Stored as JSON text, which the getter parses back. A null intent drops the write.
     */
    operator fun setValue(intent: Intent?, property: KProperty<*>, value: JsonObject?) {
        intent?.putExtra(inlineProperty, value?.toString())
    }
}
