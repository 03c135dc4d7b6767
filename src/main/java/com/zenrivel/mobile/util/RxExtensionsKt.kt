/*
 * Wraps RxJava sources so callers pass plain callbacks and never hold a Disposable. Each
 * autoSubscribe either subscribes as is or runs the work on the io scheduler and delivers results
 * on the Android main thread. Every callback first disposes the stored subscription and then calls
 * the caller's handler.
 */
package com.zenrivel.mobile.util

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

fun Completable.autoSubscribe(
    awaitDispose: Boolean,
    onComplete: () -> Unit,
    onError: (Throwable) -> Unit
) {
    var disposable: Disposable? = null
    // Disposes only a live subscription. If the source signals during subscribe, disposable is
    // still null and nothing is disposed.
    val disposeQuietly = {
        disposable?.let {
            if (!it.isDisposed) {
                it
            } else {
                null
            }
        }?.dispose()
    }

    disposable = if (awaitDispose) {
        this.subscribe(Action {
            disposeQuietly()
            onComplete()
        }, Consumer<Throwable> {
            disposeQuietly()
            onError(it)
        })
    } else {
        this.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action {
                disposeQuietly()
                onComplete()
            }, Consumer<Throwable> {
                disposeQuietly()
                onError(it)
            })
    }
}
fun <T> Observable<T>.autoSubscribe(
    awaitCompletion: Boolean,
    onSuccess: (T) -> Unit,
    onError: (Throwable) -> Unit
) {
    var disposable: Disposable? = null
    val disposeQuietly = {
        disposable?.let {
            if (!it.isDisposed) {
                it
            } else {
                null
            }
        }?.dispose()
    }

    disposable = if (awaitCompletion) {
        // The first item disposes the subscription, so later items from a source that emits more
        // than one are not delivered.
        this.subscribe(Consumer<T> {
            disposeQuietly()
            onSuccess(it)
        }, Consumer<Throwable> {
            disposeQuietly()
            onError(it)
        })
    } else {
        this.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<T> {
                disposeQuietly()
                onSuccess(it)
            }, Consumer<Throwable> {
                disposeQuietly()
                onError(it)
            })
    }
}

/**
 * With the defaults, func runs on the io scheduler and the empty callbacks ignore its completion
 * and errors.
 */
fun subscribeCompletableAction(
    awaitDispose: Boolean = false,
    onSuccess: () -> Unit = {},
    onError: (Throwable) -> Unit = {},
    func: () -> Unit
) {
    Completable.fromAction(func).autoSubscribe(
        awaitDispose,
        onSuccess,
        onError
    )
}

fun <T> subscribeObservableFunc(
    awaitCompletion: Boolean = false,
    onSuccess: (T) -> Unit = {},
    onError: (Throwable) -> Unit = {},
    func: () -> T?
) {
    // A null result emits nothing and the emitter never completes, so neither callback runs. A
    // thrown error reaches onError.
    Observable.create(ObservableOnSubscribe<T> { emitter ->
        try {
            val result = func.invoke()
            if (result != null) {
                emitter.onNext(result)
            }
        } catch (t: Throwable) {
            emitter.onError(t)
        }
    }).autoSubscribe(awaitCompletion, onSuccess, onError)
}
