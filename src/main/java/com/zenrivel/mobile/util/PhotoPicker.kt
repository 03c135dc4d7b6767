package com.zenrivel.mobile.util

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Lets the user pick an image with the system picker; the chosen image is copied into the cache
 * folder off the main thread and handed on with its type and size.
 */
class PhotoPicker(private val activity: Activity) {

    class PickedImage(val file: File, val mimeType: String, val width: Int, val height: Int)

    fun launchPicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    /** Null for results this picker did not request, or when nothing was picked. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Observable<PickedImage>? {
        val uri = data?.data
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || uri == null) return null
        return Observable.fromCallable {
            val resolver = activity.contentResolver
            val file = File.createTempFile("picked", ".img", activity.cacheDir)
            resolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            PickedImage(file, resolver.getType(uri) ?: "image/jpeg", bounds.outWidth, bounds.outHeight)
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    private companion object {
        const val REQUEST_CODE = 7301
    }
}
