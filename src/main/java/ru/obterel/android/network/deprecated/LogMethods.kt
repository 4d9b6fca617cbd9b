/*
 * A Retrofit interface that posts a BodyLog to "log"; the Completable reports only success or
 * error and no body.
 */
package ru.obterel.android.network.deprecated

import io.reactivex.rxjava3.core.Completable
import logging.BodyLog
import retrofit2.http.Body
import retrofit2.http.POST

interface LogMethods {

    @POST("log")
    fun logInternalServerError(@Body log: BodyLog): Completable
}
