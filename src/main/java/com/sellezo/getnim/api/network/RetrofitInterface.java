/*
 * Declares the REST endpoints as Retrofit methods, each returning an rx Observable that runs the
 * request when subscribed. Paths are relative to the base URL that NetworkUtil builds; {id} is
 * filled from the argument annotated with Constants.ID, and each @Body object is serialized by
 * Gson. Which auth header goes out depends on which NetworkUtil.getRetrofit variant created the
 * instance.
 */
package com.sellezo.getnim.api.network;

import com.sellezo.getnim.api.model.Login;
import com.sellezo.getnim.api.model.Prize;
import com.sellezo.getnim.api.model.Response;
import com.sellezo.getnim.api.model.Reward;
import com.sellezo.getnim.api.model.Sweepstakes;
import com.sellezo.getnim.api.model.Transaction;
import com.sellezo.getnim.api.model.TransactionEntry;
import com.sellezo.getnim.api.model.User;
import com.sellezo.getnim.api.utils.Constants;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface RetrofitInterface {

    @GET("users/{id}")
    Observable<User> getProfile(
        @Path(Constants.ID) String id);

    @GET("sweepstakes")
    Observable<Sweepstakes> getSweepstakes();

    /**
     * The overload without an id reads the global sweepstakes, while this one scopes the request
     * to one user.
     */
    @GET("users/{id}/sweepstakes")
    Observable<Sweepstakes> getSweepstakes(
        @Path(Constants.ID) String id);

    @PUT("users/{id}/email")
    Observable<Response> changeEmail(
        @Path(Constants.ID) String id,
        @Body User user);

    @PUT("users/{id}")
    Observable<Response> changePassword(
        @Path(Constants.ID) String id,
        @Body User user);

    @POST("users/{id}/remove")
    Observable<Response> removeUser(
        @Path(Constants.ID) String id,
        @Body User user);

    @PUT("users/{id}/reward")
    Observable<Response> rewardUser(
        @Path(Constants.ID) String id,
        @Body Reward reward);

    @POST("users/{id}/send")
    Observable<Response> sendTransaction(
        @Path(Constants.ID) String id,
        @Body Transaction transaction);

    /**
     * Expects the reply body to be a bare JSON number so that Gson can convert it to an Integer.
     */
    @GET("users/{id}/balance")
    Observable<Integer> getBalance(
        @Path(Constants.ID) String id);

    /**
     * Each map entry becomes a query parameter, so a map holding page=2 adds ?page=2.
     */
    @GET("users/{id}/transactions")
    Observable<TransactionEntry[]> getTransactions(
        @Path(Constants.ID) String id,
        @QueryMap Map<String, String> options);

    @PUT("users/{id}/prize")
    Observable<Response> accumulatePrize(
        @Path(Constants.ID) String id,
        @Body Prize prize);

    @POST("users")
    Observable<Response> register(
        @Body User user);

    @POST("authenticate")
    Observable<Response> login(
        @Body Login login);

    @POST("users/{id}/verify")
    Observable<Response> verifyEmailInit(
        @Path(Constants.ID) String id,
        @Body User user);

    /**
     * Posts to the same path as verifyEmailInit, so the server can tell the two steps apart only
     * by the User body's contents.
     */
    @POST("users/{id}/verify")
    Observable<Response> verifyEmailFinish(
        @Path(Constants.ID) String id,
        @Body User user);

    @POST("users/password")
    Observable<Response> resetPasswordInit(
        @Body User user);

    /**
     * Shares its path with resetPasswordInit, so the two steps differ only in the User fields that
     * are sent.
     */
    @POST("users/password")
    Observable<Response> resetPasswordFinish(
        @Body User user);

}
