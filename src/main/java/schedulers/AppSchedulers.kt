/*
 * Exposes the RxJava IO scheduler and the Android main-thread scheduler, plus a Single extension
 * that subscribes on IO and delivers results on the main thread.
 */
package schedulers

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

object AppSchedulers {

    fun io(): Scheduler = Schedulers.io()

    fun ui(): Scheduler = AndroidSchedulers.mainThread()
}

fun <T : Any> Single<T>.io(): Single<T> = subscribeOn(AppSchedulers.io()).observeOn(AppSchedulers.ui())
