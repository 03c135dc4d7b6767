/*
 * Turns an avatar upload request into repository calls. It loads the post for the given type to
 * find the user id, then uploads the file at path for that user. Finally it stores the avatar url
 * and reloads the current user.
 */
package com.zenrivel.mobile.workers

import android.content.Context
import androidx.work.WorkerParameters
import com.zenrivel.mobile.repository.getAvatarUrl
import com.zenrivel.mobile.repository.getUserId
import java.io.File

/**
 * Uploads the user avatar, then stores the new avatar url and refreshes the current user.
 */
class UploadAvatarWorker(context: Context, workerParams: WorkerParameters) : PIWorker(context, workerParams) {

    override fun doWork(): Result {
        // The callbacks fill in result. If none sets it before the return, for example when path
        // or type is missing or the post has no user id, the worker reports failure.
        var result: Result? = null
        val path = inputData.getString(UploadAvatarInputData.PATH)
        val type = inputData.getString(UploadAvatarInputData.TYPE)
        if (path != null && type != null) {
            // An error in either the load or the upload sets retry, so WorkManager runs the job
            // again later.
            repository.loadByType(type, { post ->
                val userId = post.getUserId()
                if (userId != null) {
                    repository.uploadAvatar(userId, File(path), type,
                        onSuccess = {
                            repository.updateAvatar(post.getAvatarUrl())
                            repository.loadCurrentUser(force = true)
                            result = Result.success()
                        },
                        onError = {
                            result = Result.retry()
                        },
                        force = true
                    )
                }
            }, onError = {
                result = Result.retry()
            },
            force = true
            )
        }
        return result ?: Result.failure()
    }

}
