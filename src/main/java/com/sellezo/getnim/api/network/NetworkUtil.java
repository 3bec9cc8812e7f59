/*
 * Builds Retrofit clients for the API in three variants: anonymous, HTTP Basic auth from a
 * username and password, and an access-token header. Each call assembles a fresh Retrofit with the
 * same base URL from Constants, a Gson converter, and an RxJava adapter that subscribes calls on
 * the io scheduler. The two authenticated variants give OkHttp an interceptor that copies each
 * outgoing request with one extra header before passing it on; the anonymous one keeps Retrofit's
 * default client and adds no header.
 */
package com.sellezo.getnim.api.network;

import android.util.Base64;

import com.sellezo.getnim.api.utils.Constants;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.schedulers.Schedulers;

public class NetworkUtil {

    /**
     * Uses no custom OkHttp client, so this variant sets no connect timeout and sends no auth
     * header.
     */
    public static RetrofitInterface getRetrofit() {

        // createWithScheduler makes each returned Observable subscribe on Schedulers.io(), so
        // callers need not add subscribeOn for the network work.
        RxJavaCallAdapterFactory adapterFactory = RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io());

        return new Retrofit.Builder()
            .baseUrl(String.format("%s/v%s/", Constants.BASE_URL, Constants.API_VERSION))
            .addCallAdapterFactory(adapterFactory)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RetrofitInterface.class);

    }


    public static RetrofitInterface getRetrofit(final String username, final String password) {

        // Example: user a and password b give a:b, which encodes to the header value Basic YTpi.
        String auth = username + ":" + password;
        // NO_WRAP stops Base64 from appending a line break, which would corrupt the header value.
        final String basicToken = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // Only the connect timeout is shortened to five seconds; read and write timeouts keep
        // OkHttp's defaults.
        httpClient.connectTimeout(5, TimeUnit.SECONDS);

        //noinspection Convert2Lambda
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                // The token is captured once when the client is built, so a changed password needs
                // a new client.
                Request original = chain.request();

                // Request customization: add request headers
                Request.Builder requestBuilder = original.newBuilder()
                    .addHeader("Authorization", basicToken)
                    .method(original.method(), original.body());

                Request request = requestBuilder.build();
                // Hands the rebuilt request to the rest of the chain and returns that response
                // unchanged.
                return chain.proceed(request);

            }
        });

        RxJavaCallAdapterFactory adapterFactory = RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io());

        // Add the interceptor to OkHttpClient
        return new Retrofit.Builder()
            .baseUrl(String.format("%s/v%s/", Constants.BASE_URL, Constants.API_VERSION))
            .client(httpClient.build())
            .addCallAdapterFactory(adapterFactory)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RetrofitInterface.class);
    }


    /**
     * Same construction as the Basic variant, but it sends the token verbatim in an x-access-token
     * header.
     */
    public static RetrofitInterface getRetrofit(final String accessToken) {

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.connectTimeout(5, TimeUnit.SECONDS);

        //noinspection Convert2Lambda
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                Request original = chain.request();

                // Request customization: add request headers
                Request.Builder requestBuilder = original.newBuilder()
                    .addHeader("x-access-token", accessToken)
                    .method(original.method(), original.body());

                Request request = requestBuilder.build();
                // Every request made through this instance, on any endpoint, carries the header.
                return chain.proceed(request);

            }
        });

        RxJavaCallAdapterFactory adapterFactory = RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io());

        // Add the interceptor to OkHttpClient
        return new Retrofit.Builder()
            .baseUrl(String.format("%s/v%s/", Constants.BASE_URL, Constants.API_VERSION))
            .client(httpClient.build())
            .addCallAdapterFactory(adapterFactory)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RetrofitInterface.class);
    }
}
