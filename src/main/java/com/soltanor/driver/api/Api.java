/*
 * Wraps the app's server calls in a single enum instance, rido, which builds one OkHttp client and
 * one Retrofit service when the enum is initialized and reuses them for every request. Most public
 * methods read the stored token from Storage and pass it as the hash query parameter. Many compose
 * the call with RxCompose.applySchedulers, and many unwrap the server's Response envelope through
 * RxUtils.response. documents chains two requests and merges their results by name. uploadDocument
 * streams a file with progress callbacks through ProgressUriRequestBody.
 */
package com.soltanor.driver.api;

import android.net.Uri;
import android.text.format.DateFormat;

import com.google.gson.GsonBuilder;
import com.soltanor.driver.Storage;
import com.soltanor.driver.model.Document;
import com.soltanor.driver.model.JSONObjectDeserializer;
import com.soltanor.driver.model.UploadedDocument;
import com.soltanor.driver.model.api.Balance;
import com.soltanor.driver.model.api.Brand;
import com.soltanor.driver.model.api.Color;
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
import com.soltanor.driver.util.RxCompose;
import com.soltanor.driver.util.RxUtils;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public enum Api {
    /**
     * The only constant, so mClient, mRetrofit and mService are built once and shared by every
     * caller.
     */
    rido;
    private final Retrofit mRetrofit;
    private final OkHttpClient mClient;
    private final RidoService mService;

    Api() {
        // Logs full request and response bodies under the RIDOAPI tag through Fabric's logger.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(message -> Fabric.getLogger().i("RIDOAPI", message));
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS);
        builder.addInterceptor(interceptor);
        // Rebuilds each request with its own method and body plus two fixed headers. Because this
        // interceptor is added after the logger, the logged request does not show these headers.
        builder.addInterceptor(chain -> {
            Request r = chain.request();
            Request.Builder requestBuilder = r.newBuilder().method(r.method(), r.body());
            requestBuilder.addHeader("X-Client", "Android");
            requestBuilder.addHeader("charset", "utf-8");
            return chain.proceed(requestBuilder.build());
        });
        mClient = builder.build();
        // Lenient Gson accepts loosely formed JSON. The JSONObject adapter lets a model such as
        // CurrentOrder hold an org.json object, which currentOrder hands out.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(RidoService.HOST)
                .addConverterFactory(GsonConverterFactory.create(
                        new GsonBuilder()
                                .setLenient()
                                .registerTypeAdapter(JSONObject.class, new JSONObjectDeserializer())
                                .create())
                )
                .addCallAdapterFactory(
                        RxJavaCallAdapterFactory.create()
                )
                .client(mClient)
                .build();
        mService = mRetrofit.create(RidoService.class);
    }

    /**
     * Converts a body obtained outside mService with the same Gson converter Retrofit uses. An
     * IOException is swallowed and the method returns null, so callers must handle null.
     */
    public <T> T parse(ResponseBody body, Class<T> cls) {
        Converter<ResponseBody, T> converter =
                mRetrofit.responseBodyConverter(cls, new Annotation[0]);
        T result = null;
        try {
            result = converter.convert(body);
        } catch (IOException e) {
            // IGNORE
        }
        return result;
    }

    ///////////////AUTHORIZATION/////////////////////////

    public Observable<Token> login(Map<String, String> map) {
        // RxUtils.response turns the Response<Token> envelope into a stream of Token, as its types
        // show. login and sendCode are the only calls here that send no stored token.
        return mService.login(map).compose(RxCompose.applySchedulers())
                .flatMap(RxUtils.response());
    }

    public Observable<SendCodeResponse> sendCode(String phone) {
        return mService.sendCode(phone).compose(RxCompose.applySchedulers());
    }

    /**
     * The Response<String> envelope is returned as is, so the caller reads its fields itself.
     * registerCar below does the same.
     */
    public Observable<Response<String>> register(Map<String, String> map) {
        return mService.register(Storage.getToken(), map).compose(RxCompose.applySchedulers());
    }

    public Observable<Response<String>> registerCar(Map<String, String> map) {
        return mService.registerCar(Storage.getToken(), map).compose(RxCompose.applySchedulers());
    }

    public Observable<Verified> verified() {
        return mService.verified(Storage.getToken()).compose(RxCompose.applySchedulers())
                .flatMap(RxUtils.response());
    }

    public Observable<Profile> profile() {
        return mService.profile(Storage.getToken()).compose(RxCompose.applySchedulers())
                .flatMap(RxUtils.response());
    }

    public Observable<Settings> settings() {
        return mService.settings(Storage.getToken()).compose(RxCompose.applySchedulers())
                .flatMap(RxUtils.response());
    }

    /**
     * The POST overload of settings. Its reply is typed Object and is not unwrapped.
     */
    public Observable<Object> settings(Map<String, String> params) {
        return mService.settings(Storage.getToken(), params).compose(RxCompose.applySchedulers());
    }

    /**
     * Extends both dates to whole days. For example, from and to on the same day become that day's
     * 00:00:00 through 23:59:59. The reply is a bare list, so no unwrapping step follows.
     */
    public Observable<List<OrderTransaction>> transactions(Long offset, Long limit, Date from, Date to) {
        return mService.transactions(Storage.getToken(), offset, limit
                , DateFormat.format("yyyy-MM-dd", from) + " 00:00:00", DateFormat.format("yyyy-MM-dd", to) + " 23:59:59")
                .compose(RxCompose.applySchedulers());
    }

    /**
     * Same day bounds as transactions, but this reply comes in a Response envelope and is
     * unwrapped.
     */
    public Observable<List<OrderHistory>> orders(Long offset, Long limit, Date from, Date to) {
        return mService.orders(Storage.getToken(), offset, limit
                , DateFormat.format("yyyy-MM-dd", from) + " 00:00:00", DateFormat.format("yyyy-MM-dd", to) + " 23:59:59")
                .compose(RxCompose.applySchedulers()).flatMap(RxUtils.response());
    }

    public Observable<Balance> balance() {
        return mService.balance(Storage.getToken()).compose(RxCompose.applySchedulers())
                .flatMap(RxUtils.response());
    }


    public Observable<DriverStatus> driverStatus() {
        return mService.driverStatus(Storage.getToken()).compose(RxCompose.applySchedulers())
                .flatMap(RxUtils.response());
    }

    /**
     * Sends statusId as the STATUS_ID form field. The unwrapped reply is the DriverStatus returned
     * by the server.
     */
    public Observable<DriverStatus> driverStatus(int statusId) {
        return mService.driverStatus(Storage.getToken(), statusId)
                .compose(RxCompose.applySchedulers())
                .flatMap(RxUtils.response());
    }

    public Observable<Object> pushToken(Map<String, String> map) {
        return mService.pushToken(Storage.getToken(), map).compose(RxCompose.applySchedulers());
    }

    public Observable<Response<String>> cancelOrder(String comment) {
        return mService.cancelOrder(Storage.getToken(), comment).compose(RxCompose.applySchedulers());
    }

    public Observable<Response<CurrentStatus>> orderStatus(int statusId) {
        return mService.orderStatus(Storage.getToken(), statusId).compose(RxCompose.applySchedulers());
    }

    public Observable<Object> orderPayment(Map<String, String> map) {
        return mService.orderPayment(Storage.getToken(), map).compose(RxCompose.applySchedulers());
    }

    public Observable<Object> rateClient(String orderId, String rate) {
        return mService.rateClient(Storage.getToken(), orderId, rate).compose(RxCompose.applySchedulers());
    }

    public Observable<Object> syncServices(Map<String, String> map) {
        return mService.syncServices(Storage.getToken(), map).compose(RxCompose.applySchedulers());
    }

    /**
     * Each list element maps a key to its regions, exactly as the server nests them.
     */
    public Observable<List<Map<String, List<Region>>>> regions() {
        return mService.regions(Storage.getToken()).compose(RxCompose.applySchedulers())
                .flatMap(RxUtils.response());
    }

    public Observable<List<Color>> colors() {
        // colors and carBrands skip applySchedulers. The RxJava adapter was created without a
        // scheduler, so these requests run on whichever thread subscribes.
        return mService.colors(Storage.getToken()).flatMap(RxUtils.response());
    }

    public Observable<List<Brand>> carBrands() {
        return mService.carBrands(Storage.getToken()).flatMap(RxUtils.response());
    }

    public Observable<List<Model>> carModels(long brandId) {
        return mService.carModels(brandId, Storage.getToken()).compose(RxCompose.applySchedulers())
                .flatMap(RxUtils.response());
    }


    /**
     * Without a scheduler of its own, this request runs inside documents' flatMap on the thread
     * that delivers the uploaded-document map.
     */
    private Observable<List<Document>> commonDocuments() {
        return mService.countryDocuments(Storage.getToken()).flatMap(RxUtils.response());
    }

    /**
     * subscribeOn(Schedulers.io()) starts the documents chain off the main thread.
     */
    private Observable<List<UploadedDocument>> myDocuments() {
        return mService.documents(Storage.getToken())
                .subscribeOn(Schedulers.io())
                .flatMap(RxUtils.response());
    }

    /**
     * Runs the two requests one after the other, uploaded documents first. Uploads are keyed by
     * name, and if two share a name the later one wins. Each visible common document is then
     * paired with the upload of the same name, or with null when none exists. Example: uploads [A]
     * and common [A visible, B visible, C hidden] give [A with its upload, B with null], and C is
     * dropped.
     */
    public Observable<List<Document>> documents() {
        return myDocuments()
                .flatMap(Observable::from)
                .toMap(UploadedDocument::getName)
                .flatMap(map -> Api.rido
                        .commonDocuments()
                        .flatMap(Observable::from)
                        .filter(Document::isVisible)
                        .map(document -> document.document(map.get(document.getName())))
                        .toList())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * docType goes as a text/plain part. The file body reports progress to listener while OkHttp
     * writes it.
     */
    public Observable<Link> uploadDocument(long docType, Uri uri, UploadProgressListener listener) {
        RequestBody documentType = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(docType));
        ProgressUriRequestBody img = new ProgressUriRequestBody(uri, listener);
        return mService.uploadDocuments(Storage.getToken(), documentType, img).compose(RxCompose.applySchedulers())
                .flatMap(RxUtils.response());
    }

    /**
     * Emits the order object held by the CurrentOrder reply. There is no envelope to unwrap here.
     */
    public Observable<JSONObject> currentOrder() {
        return mService.currentOrder(Storage.getToken())
                .compose(RxCompose.applySchedulers())
                .flatMap(currentOrder -> Observable.just(currentOrder.getOrder()));
    }

}
