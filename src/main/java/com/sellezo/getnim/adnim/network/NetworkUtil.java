/*
 * Builds RetrofitInterface clients for the versioned rewards API in three variants: no
 * authentication, HTTP Basic from an email and key, or an x-access-token header. Every call builds
 * a fresh OkHttp and Retrofit stack, so nothing is cached between calls. Calls are subscribed on
 * the Rx IO scheduler, and the scalars converter comes before Gson so String results arrive as raw
 * text.
 */
package com.sellezo.getnim.adnim.network;

import android.util.Base64;

import com.sellezo.getnim.adnim.utils.Constants;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import rx.schedulers.Schedulers;

public class NetworkUtil {

    public static RetrofitInterface getRetrofit() {
        RxJavaCallAdapterFactory rxAdapter = RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io());

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(String.format("%s/v%s/", Constants.BASE_URL, Constants.API_VERSION))
                .addCallAdapterFactory(rxAdapter)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(RetrofitInterface.class);
    }

    public static RetrofitInterface getRetrofit(String email, String key) {
        // For email "a@b" and key "k" the header is "Basic " plus base64 of "a@b:k"; NO_WRAP keeps
        // the encoding on one line, since a line break would corrupt the header value.
        String auth = "Basic " + Base64.encodeToString(
                (email + ":" + key).getBytes(),Base64.NO_WRAP
        );

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // Only the connect timeout is shortened to five seconds; read and write timeouts keep
        // OkHttp's defaults.
        httpClient.connectTimeout(5, TimeUnit.SECONDS);
        // The interceptor runs for every request this client sends and copies the original method
        // and body, so only the Authorization header is added.
        httpClient.addInterceptor(chain -> {
            Request original = chain.request();

            Request.Builder requestBuilder = original.newBuilder()
                    .addHeader("Authorization", auth)
                    .method(original.method(), original.body());

            Request request = requestBuilder.build();
            return chain.proceed(request);
        });

        RxJavaCallAdapterFactory rxAdapter = RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io());

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(String.format("%s/v%s/", Constants.BASE_URL, Constants.API_VERSION))
                .client(httpClient.build())
                .addCallAdapterFactory(rxAdapter)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(RetrofitInterface.class);
    }

    public static RetrofitInterface getRetrofit(String token) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.connectTimeout(5, TimeUnit.SECONDS);
        // Same as the Basic variant, but the token goes in an x-access-token header on every
        // request.
        httpClient.addInterceptor(chain -> {
            Request original = chain.request();

            Request.Builder requestBuilder = original.newBuilder()
                    .addHeader("x-access-token", token)
                    .method(original.method(), original.body());

            Request request = requestBuilder.build();
            return chain.proceed(request);
        });

        RxJavaCallAdapterFactory rxAdapter = RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io());

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(String.format("%s/v%s/", Constants.BASE_URL, Constants.API_VERSION))
                .client(httpClient.build())
                .addCallAdapterFactory(rxAdapter)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(RetrofitInterface.class);
    }
}
