/*
 * Wraps each washboard endpoint in a static method that takes a Retrofit callback, builds a fresh
 * Call through api() and enqueues it, so every request is asynchronous and its callback runs on
 * the main thread. api() lazily builds one shared Retrofit service and builds it again whenever
 * AppConfig.WASHBOARD_URL differs from the URL it was built for. The Authorization header is added
 * per request from AppConfig.SESSION. Some wrappers read AppConfig values (TOKEN_LIST, SRC) at
 * call time instead of taking them as arguments.
 */
package com.evvolin.kiosoft2.modules;

import android.os.Handler;
import android.os.Looper;

import com.evvolin.kiosoft2.config.AppConfig;
import com.evvolin.kiosoft2.models.AccountInfoResponse;
import com.evvolin.kiosoft2.models.ChangeAccountResponse;
import com.evvolin.kiosoft2.models.CheckInviteResponse;
import com.evvolin.kiosoft2.models.CoinCollectionResponse;
import com.evvolin.kiosoft2.models.PolicyVersionResponse;
import com.evvolin.kiosoft2.models.SelectLanguageResponse;
import com.evvolin.kiosoft2.models.ValidateUserResponse;
import com.evvolin.kiosoft2.responseModels.AutoRefillResponse;
import com.evvolin.kiosoft2.responseModels.BalanceResponse;
import com.evvolin.kiosoft2.responseModels.LocationResponse;
import com.evvolin.kiosoft2.responseModels.NewMessageResponse;
import com.evvolin.kiosoft2.responseModels.NormalResponse;
import com.evvolin.kiosoft2.responseModels.RefundHistoryResponse;
import com.evvolin.kiosoft2.responseModels.RoomStatusResponse;
import com.evvolin.kiosoft2.responseModels.ShellKeyResponse;
import com.evvolin.kiosoft2.responseModels.TokenResponse;
import com.evvolin.kiosoft2.responseModels.VerifyTokenResponse;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Calls of the washboard server. Each method enqueues one request with the caller's callback; the
 * base URL is AppConfig.WASHBOARD_URL and every request carries the session as a Bearer token.
 */
public class WbApiModule {

    /**
     * Endpoint declarations for Retrofit. The paths have no leading slash, so they resolve under
     * the base URL's path rather than at the host root.
     */
    interface WbApi {
        @GET("api/account/info")
        Call<AccountInfoResponse> getAccountInfo();

        @POST("api/account/auto-refill")
        Call<AutoRefillResponse> getAutoRefill();

        @GET("api/subaccount/invites")
        Call<CheckInviteResponse> checkInviteList();

        /**
         * Form-encoded, so apply_id and operation travel in the request body, not in the URL.
         */
        @FormUrlEncoded
        @POST("api/subaccount/invites/answer")
        Call<ValidateUserResponse> sendInviteOperation(@Field("apply_id") String applyId, @Field("operation") String operation);

        @GET("api/subaccount/main-accounts")
        Call<ChangeAccountResponse> getMainAccount();

        /**
         * format selects the token form; the wrappers below pass either "new" or "old".
         */
        @GET("api/token")
        Call<TokenResponse> getToken(@Query("main_id") String mainId, @Query("format") String format);

        @FormUrlEncoded
        @POST("api/token/verify")
        Call<VerifyTokenResponse> verifyToken(@Field("token_list") String tokenList);

        @GET("api/shell-key")
        Call<ShellKeyResponse> getShellKey();

        @GET("api/balance/credit")
        Call<BalanceResponse> getCreditBalance();

        @GET("api/balance/bonus")
        Call<BalanceResponse> getBonusBalance();

        @GET("api/messages")
        Call<NewMessageResponse> getNewMessage(@Query("update_time") String updateTime);

        @GET("api/policy/version")
        Call<PolicyVersionResponse> getPPTCversion();

        /**
         * Each map entry becomes one form field. Retrofit rejects a null key or value in a field
         * map when it builds the request.
         */
        @FormUrlEncoded
        @POST("api/user/language")
        Call<SelectLanguageResponse> selectLanguageRequest(@FieldMap Map<String, String> map);

        @GET("api/location")
        Call<LocationResponse> getLocation(@Query("src") String src);

        @FormUrlEncoded
        @POST("api/machines/check")
        Call<NormalResponse> uploadCheckMachine(@FieldMap Map<String, String> map);

        @FormUrlEncoded
        @POST("api/coin-collection")
        Call<CoinCollectionResponse> doCoinCollection(@Field("result") String result);

        /**
         * A ResponseBody result is passed on raw, without conversion, so the callback owns it and
         * should read or close it.
         */
        @POST("api/referral/mark")
        Call<ResponseBody> setReferredMark();

        @GET("api/referral/referring")
        Call<ResponseBody> getReferring();

        @POST("api/referral/claim")
        Call<ResponseBody> updateReferring();

        @FormUrlEncoded
        @POST("api/bonus/verify-code")
        Call<ResponseBody> updateUserBonus(@Field("code") String code, @Field("phone") String phone);

        @GET("api/room-status")
        Call<RoomStatusResponse> getRoomStatus(@Query("room_id") String roomId);

        @GET("api/refunds")
        Call<RefundHistoryResponse> getRefundHistory();
    }

    /**
     * The shared service and the URL it was built for. Both are read and written only inside the
     * synchronized api().
     */
    private static WbApi api;
    private static String apiUrl;

    /**
     * The service for the current WASHBOARD_URL, built again when the URL has changed.
     */
    private static synchronized WbApi api() {
        // Builds the service again when none exists or the configured URL has changed. A session
        // change needs no rebuild, because the interceptor reads AppConfig.SESSION on each
        // request.
        if (api == null || !AppConfig.WASHBOARD_URL.equals(apiUrl)) {
            // The interceptor copies each outgoing request with an Authorization header of "Bearer
            // " plus the session value current at send time. This replaces any earlier header of
            // that name.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .header("Authorization", "Bearer " + AppConfig.SESSION).build()))
                    .build();
            // Remembered so that later calls can detect a changed URL. Retrofit throws if the base
            // URL does not end in '/'.
            apiUrl = AppConfig.WASHBOARD_URL;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // callbackExecutor posts every onResponse and onFailure to the main looper, so
            // callbacks may touch views directly. Gson maps the JSON keys onto the model fields by
            // name.
            api = new Retrofit.Builder().baseUrl(apiUrl).client(client).callbackExecutor(mainHandler::post)
                    .addConverterFactory(GsonConverterFactory.create()).build().create(WbApi.class);
        }
        return api;
    }

    public static void getAccountInfo(Callback<AccountInfoResponse> callback) {
        // Each wrapper creates a new Call, because a Retrofit Call can be enqueued only once.
        api().getAccountInfo().enqueue(callback);
    }

    public static void getAutoRefill(Callback<AutoRefillResponse> callback) {
        api().getAutoRefill().enqueue(callback);
    }

    public static void checkInviteList(Callback<CheckInviteResponse> callback) {
        api().checkInviteList().enqueue(callback);
    }

    /** operation: "1" accept, "0" decline. */
    public static void sendInviteOperation(Callback<ValidateUserResponse> callback, String applyId, String operation) {
        api().sendInviteOperation(applyId, operation).enqueue(callback);
    }

    public static void getMainAccount(Callback<ChangeAccountResponse> callback) {
        api().getMainAccount().enqueue(callback);
    }

    /** New-format token of the own account (mainId "") or of a main account. */
    public static void getToken(Callback<TokenResponse> callback, String mainId) {
        api().getToken(mainId, "new").enqueue(callback);
    }

    /** Old-format token, for readers without the secure session. */
    public static void getTokenold(Callback<TokenResponse> callback, String mainId) {
        api().getToken(mainId, "old").enqueue(callback);
    }

    /** Sends the last receipt, AppConfig.TOKEN_LIST. */
    public static void verifyToken(Callback<VerifyTokenResponse> callback) {
        // AppConfig.TOKEN_LIST is read when this runs, so it must already hold the receipt.
        api().verifyToken(AppConfig.TOKEN_LIST).enqueue(callback);
    }

    /** Sends one receipt of the offline queue. */
    public static void verifyTokenBackground(Callback<VerifyTokenResponse> callback, String token) {
        api().verifyToken(token).enqueue(callback);
    }

    public static void getShellKey(Callback<ShellKeyResponse> callback) {
        api().getShellKey().enqueue(callback);
    }

    public static void getCreditBalance(Callback<BalanceResponse> callback) {
        api().getCreditBalance().enqueue(callback);
    }

    public static void getBonusBalance(Callback<BalanceResponse> callback) {
        api().getBonusBalance().enqueue(callback);
    }

    /** Messages newer than updateTime ("1" for all). */
    public static void getNewMessage(Callback<NewMessageResponse> callback, String updateTime) {
        api().getNewMessage(updateTime).enqueue(callback);
    }

    public static void getPPTCversion(Callback<PolicyVersionResponse> callback) {
        api().getPPTCversion().enqueue(callback);
    }

    public static void selectLanguageRequest(Callback<SelectLanguageResponse> callback, Map<String, String> map) {
        api().selectLanguageRequest(map).enqueue(callback);
    }

    /** Location of AppConfig.SRC. */
    public static void getLocation(Callback<LocationResponse> callback) {
        // Reads AppConfig.SRC at call time; the overload below takes any src instead.
        api().getLocation(AppConfig.SRC).enqueue(callback);
    }

    public static void getLocation(Callback<LocationResponse> callback, String src) {
        api().getLocation(src).enqueue(callback);
    }

    public static void uploadCheckMachine(Callback<NormalResponse> callback, Map<String, String> map) {
        api().uploadCheckMachine(map).enqueue(callback);
    }

    /** result: hex of the reader's CO reply. */
    public static void doCoinCollection(Callback<CoinCollectionResponse> callback, String result) {
        api().doCoinCollection(result).enqueue(callback);
    }

    public static void setReferredMark(Callback<ResponseBody> callback) {
        api().setReferredMark().enqueue(callback);
    }

    public static void getReferring(Callback<ResponseBody> callback) {
        api().getReferring().enqueue(callback);
    }

    public static void updateReferring(Callback<ResponseBody> callback) {
        api().updateReferring().enqueue(callback);
    }

    public static void updateUserBonus(Callback<ResponseBody> callback, String code, String phone) {
        api().updateUserBonus(code, phone).enqueue(callback);
    }

    public static void getRoomStatus(Callback<RoomStatusResponse> callback, String roomId) {
        api().getRoomStatus(roomId).enqueue(callback);
    }

    public static void getRefundHistory(Callback<RefundHistoryResponse> callback) {
        api().getRefundHistory().enqueue(callback);
    }
}
