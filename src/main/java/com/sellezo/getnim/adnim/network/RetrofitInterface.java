/*
 * Two calls on users/{id}/reward: GET returns the body as a raw string, and PUT sends a Reward as
 * JSON and parses a Response.
 */
package com.sellezo.getnim.adnim.network;

import com.sellezo.getnim.adnim.model.Response;
import com.sellezo.getnim.adnim.model.Reward;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import rx.Observable;

public interface RetrofitInterface {
    @GET("users/{id}/reward")
    Observable<String> getEmail(@Path("id") String id);

    @PUT("users/{id}/reward")
    Observable<Response> rewardUser(@Path("id") String id, @Body Reward reward);
}
