/*
 * Declares the server's HTTP endpoints for Retrofit, all under /api/0.1/ on HOST; Api creates the
 * implementation and wraps each method. Authenticated calls carry the token as the hash query
 * parameter, and their data goes as form fields, multipart parts or a path segment. Most replies
 * come in a Response envelope. transactions, sendCode, currentOrder and the Object-typed posts are
 * read without one. login, register, settings, driverStatus and documents each serve two methods
 * that differ only by HTTP method or by the fields sent.
 */
package com.soltanor.driver.api;

import com.soltanor.driver.model.Document;
import com.soltanor.driver.model.UploadedDocument;
import com.soltanor.driver.model.api.Balance;
import com.soltanor.driver.model.api.Brand;
import com.soltanor.driver.model.api.Color;
import com.soltanor.driver.model.api.CurrentOrder;
import com.soltanor.driver.model.api.CurrentStatus;
import com.soltanor.driver.model.api.DriverStatus;
import com.soltanor.driver.model.api.Link;
import com.soltanor.driver.model.api.Model;
import com.soltanor.driver.model.api.OrderHistory;
import com.soltanor.driver.model.api.OrderTransaction;
import com.soltanor.driver.model.api.Profile;
import com.soltanor.driver.model.api.Region;
import com.soltanor.driver.model.api.Response;
import com.soltanor.driver.model.api.SendCodeResponse;
import com.soltanor.driver.model.api.Settings;
import com.soltanor.driver.model.api.Token;
import com.soltanor.driver.model.api.Verified;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface RidoService {
    /**
     * The paths begin with a slash, so Retrofit resolves them from the host root. For example,
     * login becomes HOST followed by /api/0.1/login.
     */
    public static final String HOST = "http://api.example:8888";
    public static final String V_0_1 = "/api/0.1/";

    @FormUrlEncoded
    @POST(V_0_1 + "login")
    Observable<Response<Token>> login(@FieldMap Map<String, String> map);

    /**
     * Posts only the PHONE field to the same login path, and reads the reply without an envelope.
     */
    @FormUrlEncoded
    @POST(V_0_1 + "login")
    Observable<SendCodeResponse> sendCode(@Field("PHONE") String phone);

    @FormUrlEncoded
    @POST(V_0_1 + "register")
    Observable<Response<String>> register(@Query("hash") String token, @FieldMap Map<String, String> map);

    /**
     * Its request has the same shape as register. The two calls differ only in the fields callers
     * put in map.
     */
    @FormUrlEncoded
    @POST(V_0_1 + "register")
    Observable<Response<String>> registerCar(@Query("hash") String token, @FieldMap Map<String, String> map);

    @GET(V_0_1 + "verified")
    Observable<Response<Verified>> verified(@Query("hash") String token);

    @POST(V_0_1 + "profile")
    Observable<Response<Profile>> profile(@Query("hash") String token);

    @GET(V_0_1 + "settings")
    Observable<Response<Settings>> settings(@Query("hash") String token);

    @FormUrlEncoded
    @POST(V_0_1 + "settings")
    Observable<Object> settings(@Query("hash") String token, @FieldMap Map<String, String> params);

    /**
     * from and to are plain strings that Api formats as yyyy-MM-dd HH:mm:ss. Unlike orders, this
     * reply is a bare list.
     */
    @GET(V_0_1 + "transactions")
    Observable<List<OrderTransaction>> transactions(@Query("hash") String token, @Query("offset") Long offset, @Query("limit") Long limit, @Query("from") String from, @Query("to") String to);

    @GET(V_0_1 + "orders")
    Observable<Response<List<OrderHistory>>> orders(@Query("hash") String token, @Query("offset") Long offset, @Query("limit") Long limit, @Query("from") String from, @Query("to") String to);

    @GET(V_0_1 + "balance")
    Observable<Response<Balance>> balance(@Query("hash") String token);

    @GET(V_0_1 + "driverStatus")
    Observable<Response<DriverStatus>> driverStatus(@Query("hash") String token);

    /**
     * The POST form sets STATUS_ID, while the GET above only reads the status.
     */
    @FormUrlEncoded
    @POST(V_0_1 + "driverStatus")
    Observable<Response<DriverStatus>> driverStatus(@Query("hash") String token, @Field("STATUS_ID") int statusId);

    @FormUrlEncoded
    @POST(V_0_1 + "updatePushtoken")
    Observable<Object> pushToken(@Query("hash") String token, @FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST(V_0_1 + "cancelOrder")
    Observable<Response<String>> cancelOrder(@Query("hash") String token, @Field("cancelComment") String comment);

    /**
     * Uses the same STATUS_ID field name as driverStatus, but on the orderStatus path.
     */
    @FormUrlEncoded
    @POST(V_0_1 + "orderStatus")
    Observable<Response<CurrentStatus>> orderStatus(@Query("hash") String token, @Field("STATUS_ID") int statusId);

    @FormUrlEncoded
    @POST(V_0_1 + "orderPayment")
    Observable<Object> orderPayment(@Query("hash") String token, @FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST(V_0_1 + "clientRate")
    Observable<Object> rateClient(@Query("hash") String token, @Field("ORDER_ID") String orderId, @Field("RATE") String rate);

    @FormUrlEncoded
    @POST(V_0_1 + "services")
    Observable<Object> syncServices(@Query("hash") String token, @FieldMap Map<String, String> map);

    @GET(V_0_1 + "regions")
    Observable<Response<List<Map<String, List<Region>>>>> regions(@Query("hash") String hash);

    @GET(V_0_1 + "colors")
    Observable<Response<List<Color>>> colors(@Query("hash") String hash);

    @GET(V_0_1 + "carBrands")
    Observable<Response<List<Brand>>> carBrands(@Query("hash") String hash);

    /**
     * The path segment is the brand id, and the reply lists that brand's models.
     */
    @GET(V_0_1 + "carBrands/{id}")
    Observable<Response<List<Model>>> carModels(@Path("id") long id, @Query("hash") String hash);

    @GET(V_0_1 + "countryDocuments")
    Observable<Response<List<Document>>> countryDocuments(@Query("hash") String hash);

    @GET(V_0_1 + "documents")
    Observable<Response<List<UploadedDocument>>> documents(@Query("hash") String hash);

    /**
     * The part name embeds quotes, so its Content-Disposition reads name="doc"; filename="doc" and
     * the file part gets a filename. The encoding attribute adds a Content-Transfer-Encoding of
     * 16bit to the documentType part.
     */
    @Multipart
    @POST(V_0_1 + "documents")
    Observable<Response<Link>> uploadDocuments(@Query("hash") String hash,
                                               @Part(value = "documentType", encoding = "16bit") RequestBody documentType,
                                               @Part("doc\"; filename=\"doc") RequestBody image);

    /**
     * Returns CurrentOrder directly, with no Response envelope.
     */
    @GET(V_0_1 + "currentOrder")
    Observable<CurrentOrder> currentOrder(@Query("hash") String hash);
}
