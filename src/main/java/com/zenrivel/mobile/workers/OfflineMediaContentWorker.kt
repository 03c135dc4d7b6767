/*
 * Downloads the media of today's posts into the media cache so it can be played offline. doWork
 * asks the repository for posts matching the current day string. For each post passed to onNext,
 * it builds a data source backed by the cache and writes two kinds of URL into it: the linked
 * message's media URL and every author media URL in the post's media list. Nothing happens without
 * an auth session, and the worker reports success in every case.
 */
package com.zenrivel.mobile.workers

import android.content.Context
import android.net.Uri
import androidx.work.WorkerParameters
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheWriter
import com.zenrivel.mobile.media.cache.CacheProvider
import com.zenrivel.mobile.repository.getAuthor
import com.zenrivel.mobile.repository.getMediaList
import com.zenrivel.mobile.repository.getMediaUrl
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.util.Logging
import com.zenrivel.mobile.util.toDayString
import com.zenrivel.mobile.util.toJsonObjects
import java.util.Calendar

/**
 * Caches media content of the current day for offline use.
 */
class OfflineMediaContentWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : PIWorker(context, workerParams) {

    companion object {
        private val TAG = OfflineMediaContentWorker::class.java.simpleName
    }

    override fun doWork(): Result {
        if (prefs.hasAuthSession()) {
            // onError is empty, so a failed load caches nothing and the worker still returns
            // success.
            repository.loadPostsByDate(Calendar.getInstance().toDayString(),
                onNext = { post ->
                    val cache = CacheProvider.get(context) ?: return@loadPostsByDate
                    val upstreamDataSourceFactory = DefaultDataSourceFactory(context, "android")
                    val cacheDataSource = CacheDataSource(cache, upstreamDataSourceFactory.createDataSource())
                    fun cacheLink(link: String) {
                        // Each link is cached inside its own try, so a failure on one URL is
                        // logged and the remaining links are still tried.
                        try {
                            Logging.debug(TAG, "caching $link")
                            // cache() pulls the whole resource through cacheDataSource, which
                            // writes the bytes into cache as they are read from the upstream
                            // source.
                            CacheWriter(cacheDataSource, DataSpec(Uri.parse(link)), null, null).cache()
                        } catch (t: Throwable) {
                            Logging.warning(TAG, "unable to cache $link", t)
                        }
                    }
                    PostUtils.getLinkedMessage(post)?.getMediaUrl()?.let {
                        cacheLink(it)
                    }
                    post?.getMediaList()?.toJsonObjects()?.forEach { jsonObject ->
                        jsonObject?.getAuthor()?.getMediaUrl()?.let {
                            cacheLink(it)
                        }
                    }
                },
                onError = { },
                force = true
            )
        }
        return Result.success()
    }
}
