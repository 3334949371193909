package com.milavia.quimera.backend

import com.milavia.quimera.backend.models.MilaviaResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Calls of the Quimera backend; endpoint is relative to the Retrofit base url.
 */
interface InterfaceAPIService {
    /**
     * Loads the config with its events.
     */
    @GET
    suspend fun config(
        @Header("sdk_v") sdkVersion: String,
        @Header("api_token") apiToken: String?,
        @Header("game_operation") gameOperation: String?,
        @Url endpoint: String
    ): Response<MilaviaResponse>

    /**
     * Calls an event, its params sent as the JSON body.
     */
    @POST
    suspend fun apiCall(
        @Header("sdk_v") sdkVersion: String,
        @Header("api_token") apiToken: String?,
        @Header("game_operation") gameOperation: String?,
        @Url endpoint: String,
        @Body params: Map<String, String>
    ): Response<MilaviaResponse>
}
