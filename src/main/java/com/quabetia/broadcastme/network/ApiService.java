/*
 * Declares one HTTP GET for the user's channel and builds the client that runs it. Factory.create
 * sets up Retrofit with the app's Gson, the app's OkHttp client and the error-mapping Rx adapter.
 * As a result, getUserChannel returns an Observable whose failures arrive as RetrofitException.
 */
package com.quabetia.broadcastme.network;

import com.quabetia.broadcastme.App;
import com.quabetia.broadcastme.main.streaming.menuFragments.account.twitch.TwitchResponseContent;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;

import rx.Observable;

public interface ApiService {
    /**
     * Both header values are passed through unchanged on every call; the caller supplies the
     * complete client id and Authorization strings.
     */
    @GET("channel")
    Observable<TwitchResponseContent> getUserChannel(@Header("Client-ID") String id,
                                                        @Header("Authorization") String auth);

    class Factory {
        public static ApiService create() {
            // Each call to create builds a new Retrofit instance and a new service.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.twitch.tv/kraken/")
                    .addConverterFactory(GsonConverterFactory.create(App.getInstance().getGson()))
                    //Using RxJava
                    .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
                    .client(App.getOkHttpClient())
                    .build();

            return retrofit.create(ApiService.class);
        }
    }
}
