package com.milavia.quimera.backend

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.milavia.quimera.SDKConfig
import com.milavia.quimera.backend.models.MilaviaResponse
import com.milavia.quimera.modules.Init
import com.milavia.quimera.modules.Purchases
import com.milavia.quimera.tools.Error
import com.milavia.quimera.tools.Log
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Request Module.
 *
 * This module is the one responsible for comunicate with game API.
 *
 * Its functions live in the companion object, so they are shared everywhere on the SDK
 */
class QuimeraAPIService {

    /**
     * Companion object
     */
    companion object {

        /**
         * Builds a Retrofit instance with a Gson converter for the given base url.
         */
        fun getRetrofit(baseUrl: String): Retrofit {
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }

        /**
         * Function to call an SDK event on the API.
         *
         * @param methodName Name of the event to be called.
         * @param methodUrl Endpoint to be used if the event does not define one.
         * @param attemptNumber Number of attempts, only used to recall methods from the SDK that fail.
         * @param recoverError False by default, meant to flag that the method was recalled after a failed request.
         *
         * @throws Exception Generates an exception if the API call fails.
         *
         * @return Stored user id after a successful login.
         * @return Null otherwise.
         */
        suspend fun apiCall(methodName: String, methodUrl: String, attemptNumber: Int, recoverError: Boolean = false): String? {
            // codError is cleared only on a first, non-recovery attempt, so a recall keeps the
            // code that started it.
            if (!recoverError && attemptNumber == 0) {
                // if recall dont reset error_value
                SDKConfig.sharedPreferences.edit().remove("codError").apply()
            }

            // Holds the login or recall result; null until an OK login or a recall sets it.
            var callLogin: Boolean? = null

            Log.logGeneralMsg("STARTING ${methodName.uppercase()}...")
            // Matching is by substring, so the first event whose endpoint contains methodName
            // wins; "login" would also match a longer endpoint such as "relogin" if that one comes
            // first.
            var eventMethod = SDKConfig.configWW?.events_list?.firstOrNull { event ->
                event.endpoint.contains(methodName)
            }

            val endpoint = if (eventMethod==null){

                Log.logErrorMsg("event $methodName not found calling config to recover", null)

                SDKConfig.configFlag = false
                Init.config(fromError = true, false, false, 0)

                // This loop holds the thread until Init.config sets configFlag; it does not
                // suspend, so nothing else on this thread can run meanwhile.
                while(!SDKConfig.configFlag){
                    //waiting
                }
                if (!SDKConfig.configLandedState) {
                    SDKConfig.configErrorFlag = true
                }else{
                    eventMethod = SDKConfig.configWW?.events_list?.firstOrNull { event ->
                        event.endpoint.contains(methodName)
                    }
                }
                SDKConfig.baseUrl
            } else{
                if (eventMethod.port != "") {
                    eventMethod.protocol + "://" + eventMethod.base + ":" + eventMethod.port
                } else eventMethod.protocol + "://" + eventMethod.base
            }

            // Only after the config reload can eventMethod be null here; endpoint then holds
            // SDKConfig.baseUrl, but no request is sent.
            if (eventMethod == null) {
                Log.logErrorMsg("Config fails on recover, not event $methodName found, quimera stop, error send to crashlytic", null)
                Error.sendToCrashlytics("Config fails on recover, not event $methodName found, quimera stop. Event $methodName not found", null)
                return null
            }

            //SETTING ENDPOINT
            var endPointRequest = eventMethod.endpoint ?: methodUrl
            // The trailing slash is added every time, so an endpoint of "login" is requested as
            // "login/".
            endPointRequest += "/"

            //SETTING PARAMS
            val data = prepareJson(eventMethod.params)

            Log.logRequestMsg(endpoint + endPointRequest, SDKConfig.tokens.getTokensForLog(SDKConfig.sdkVersion), data)

            //CALL
            // Create a Retrofit instance
            val retrofit = getRetrofit(endpoint)
            // Create a service instance
            val service = retrofit.create(InterfaceAPIService::class.java)

            val response = service.apiCall(SDKConfig.sdkVersion, SDKConfig.tokens.apiToken, SDKConfig.tokens.gameOperation, endPointRequest, data)

            // 4xx bodies are parsed as MilaviaResponse so that the server error codes below still
            // apply; 5xx and other codes leave parsedResponse null and skip all error handling.
            val parsedResponse: MilaviaResponse? = if (response.isSuccessful) {
                response.body()
            } else if (response.code() in 400..499) {
                // Parse error response body using Gson
                Gson().fromJson(response.errorBody()?.string(), object : TypeToken<MilaviaResponse>() {}.type)
            } else {
                // Handle other response codes if needed
                null
            }

            Log.logResponseMsg(endpoint + endPointRequest, parsedResponse)

            //CASUISTICS

            SDKConfig.updateToken(methodName, parsedResponse?.tokens?.api_token.toString(), parsedResponse?.tokens?.game_operation.toString())

            //SAVE USER IF THE LOGIN DID OK
            if (parsedResponse?.status == "OK" && methodName == "login") {
                SDKConfig.sharedPreferences.edit().putString("userId", parsedResponse.data?.user_id).apply()
                callLogin = true
            }

            //IF IT FAILS
            if (parsedResponse?.status == "ERROR" && !recoverError) {

                // The error code is stored before the recovery steps run, so a recall that starts
                // with recoverError true keeps it.
                SDKConfig.sharedPreferences.edit().putString("codError", parsedResponse.data?.error_value).apply()

                when (parsedResponse.data?.error_value) {
                    "002", "001" -> {
                        Error.sendToCrashlytics("$methodName failed - CodError:${parsedResponse.data?.code}: ${parsedResponse.data?.msg}", null)
                    }

                    "009", "016", "015", "004", "003", "008" -> {
                        var loginDone = false
                        // Login is retried only on attempts 0 to 2.
                        if (attemptNumber < 3) {
                            callLogin = Init.login(0, true)
                            loginDone = true
                        }
                        // Waits only for a login made in this call; from attempt 3 on none is made.
                        while (!loginDone && attemptNumber < 3) {
                            //waiting
                        }
                        // With attemptNumber 3 no new login is made, so callLogin is still null
                        // and the method is recalled one more time with attempt 4; from attempt 4
                        // on, neither branch runs.
                        if (callLogin == true || attemptNumber == 3) {
                            callLogin = recallMethod(methodName, attemptNumber)
                        } else if (callLogin == false) {

                            Log.logErrorMsg("Login failed on recover, quimera stops, error send to crashlytic", null)

                            Error.sendToCrashlytics("Login failed on recover, quimera stops on method $methodName" +
                                    " -codError: ${parsedResponse.data?.error_value}" +
                                    if (data.isNotEmpty()) {
                                        "params: ${Gson().toJson(data)}"
                                    } else {
                                        ""
                                    }, null)
                        }
                    }

                    "005", "006", "007", "026", "025" -> {
                        // The config is reloaded and this waits on configFlag, then it recalls the
                        // method only if configErrorFlag stayed clear.
                        Init.config(true, true, false, 3)
                        while (!SDKConfig.configFlag) {
                            //waiting
                        }
                        if(SDKConfig.configErrorFlag){

                            Log.logErrorMsg("Config failed on recover, quimera stops, error send to crashlytic", null)

                            Error.sendToCrashlytics("Config failed on recover, quimera stops on method $methodName" +
                                    " -codError: ${parsedResponse.data?.error_value} - " +
                                    if (data.isNotEmpty()) {
                                        "params: ${Gson().toJson(data)}"
                                    } else {
                                        ""
                                    }, null)
                        } else {
                            callLogin = recallMethod(methodName, attemptNumber)
                        }
                    }

                    "010", "011", "012", "013", "014", "017", "018", "019",
                    "020", "021", "022", "023", "024" -> {
                        callLogin = recallMethod(methodName, attemptNumber)
                    }

                    else -> {
                        Error.sendToCrashlytics("${parsedResponse.data?.code}: ${parsedResponse.data?.msg}", null)
                    }
                }
            }
            // A user id comes back only for "login" when callLogin is true; if the recall login
            // failed, this gives null, and if it succeeded it gives the userId stored by the
            // recall.
            return if (callLogin==true && methodName == "login") {
                SDKConfig.sharedPreferences.getString("userId", "")
            } else null
        }

        /**
         * Function to prepare the JSON to be sended.
         *
         * @param listParams
         *
         * @return JSON ready to be sended
         */
        private fun prepareJson(listParams: List<String>?): MutableMap<String, String> {
            val auxDict = mutableMapOf<String, String>()

            listParams?.forEach {
                // A name missing from privateDict is sent as an empty string, so every listed
                // param key is always present; a null list gives an empty map.
                auxDict[it] = SDKConfig.privateDict[it] ?: ""
            }

            return auxDict
        }

        /**
         * Function to recall methods in the SDK in case of fail
         *
         * @param methodName Name of the method to be recalled
         * @param attemptNum Number of times failed.
         */
        private suspend fun recallMethod(methodName: String, attemptNum: Int): Boolean? {
            // Only "login" passes its result back; the other methods are recalled with the attempt
            // count raised by one and give null, and any other name is not recalled at all.
            when (methodName) {
                "login" -> return Init.login(attemptNum + 1, false)
                "purchase" -> Purchases.purchase("-500", "", attemptNum + 1)
                "first_open" -> Init.first_open(attemptNum + 1)
                "open_app" -> Init.open_app(attemptNum + 1)
            }
            return null
        }
    }
}
