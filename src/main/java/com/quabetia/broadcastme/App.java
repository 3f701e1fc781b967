/*
 * Application subclass that stores itself in a static field when created, initializes Firebase and
 * builds a Gson instance. It also offers a shared OkHttpClient, built on first use, that sets an
 * Accept header with a versioned JSON media type on every request.
 */
package com.quabetia.broadcastme;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class App extends Application{

    private Gson gson ;
    /**
     * Null until onCreate runs, so getInstance returns null before then.
     */
    protected static App app;

    private static OkHttpClient httpClient;
    public static OkHttpClient getOkHttpClient(){




        // Built on first call and then reused for all later calls.
        if(httpClient == null){
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            httpClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {



                        Request.Builder builder = chain.request().newBuilder();
                        // header() replaces any Accept value that the caller set on the request.
                        builder.header("Accept", "application/vnd.twitchtv.v5+json");

                        return chain.proceed(builder.build());
                    }
                })
                .build();
        }
        return httpClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseApp.initializeApp(this);

        // Assigned after Firebase initialization, so getInstance is non-null from the end of
        // onCreate.
        app = this;
        gson = new GsonBuilder()
                .create();
    }
    public static App getInstance() {
        return app;
    }

    public Gson getGson() {
        return gson;
    }
}
