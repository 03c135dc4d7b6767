/*
 * Builds the input Data that UploadAvatarWorker reads, storing the file path and type under PATH
 * and TYPE.
 */
package com.zenrivel.mobile.workers

import androidx.work.Data

object UploadAvatarInputData {

    fun build(path: String, type: String): Data {
        return Data.Builder()
            .putString(PATH, path)
            .putString(TYPE, type)
            .build()
    }

    const val PATH = "path"

    const val TYPE = "type"

}
