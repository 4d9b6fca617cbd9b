package ru.obterel.android.network

import appsettings.Settings
import com.google.gson.JsonObject
import io.reactivex.rxjava3.core.Single
import models.User
import retrofit2.http.GET
import retrofit2.http.Header

/** The shop's API. A user's calls carry "Authorization: Bearer <token>". */
interface ShopApi {

    @GET("settings")
    fun settings(): Single<Settings>

    @GET("profile")
    fun user(@Header("Authorization") authorization: String): Single<User>

    @GET("addresses")
    fun addresses(@Header("Authorization") authorization: String): Single<List<JsonObject>>

    @GET("chat/unread")
    fun chatUnread(@Header("Authorization") authorization: String): Single<JsonObject>
}
