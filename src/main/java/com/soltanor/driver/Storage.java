/*
 * Static accessors that keep the driver's session and order state across app restarts, in two
 * stores: the app's preferences for the push token and the DRIVER_HASH token, and Hawk for
 * everything else. Each value has its own fixed key, and values read through get/contains/remove
 * use the same key the setter wrote. Most getters pass a default for a missing key: "" for
 * strings, false for verification, 0 for step, "[]" for services and 1 for current status.
 * getProfile, getOrderRequest and getSelectFileName pass no default. removeAll clears both stores
 * at once.
 */
package com.soltanor.driver;

import com.orhanobut.hawk.Hawk;
import com.soltanor.driver.model.api.Profile;
import com.soltanor.driver.model.socket.OrderRequest;

public class Storage {
    /**
     * The first two keys are used only with the app preferences; the remaining keys are used only
     * with Hawk.
     */
    private static final String PUSH_TOKEN = "push_token";
    private static final String DRIVER_HASH = "driver_hash";
    private static final String PROFILE = "profile";
    private static final String VERIFIED = "is_verified";
    private static final String STEP = "step";
    private static final String CANCEL_REASONS = "cancel_reasons";
    private static final String SERVICES = "services";

    private static final String USER_PHONE = "user_phone";
    private static final String ORDER_RUN = "order_run";

    private static final String ORDER_REQUEST = "order_request";
    private static final String ORDER = "order";
    private static final String FILE_NAME = "file_name";
    private static final String CURRENT_STATUS = "current_status";

    /**
     * Hawk stores the Profile object itself; RegisterActivity rewrites it on every successful
     * profile fetch.
     */
    public static void setProfile(Profile profile) {
        Hawk.put(PROFILE, profile);
    }

    public static Profile getProfile() {
        return Hawk.get(PROFILE);
    }

    public static void removeProfile() {
        Hawk.delete(PROFILE);
    }

    public static void setPushToken(String token) {
        App.getInstance().getAppPreferences().put(PUSH_TOKEN, token);
    }

    public static String getPushToken() {
        return App.getInstance().getAppPreferences().getString(PUSH_TOKEN, "");
    }

    /**
     * The token is kept under the DRIVER_HASH key, so setToken, getToken, containsToken and
     * removeToken all act on that one entry.
     */
    public static void setToken(String token) {
        App.getInstance().getAppPreferences().put(DRIVER_HASH, token);
    }

    public static String getToken() {
        return App.getInstance().getAppPreferences().getString(DRIVER_HASH, "");
    }

    /**
     * This checks that the key is present, so a stored empty string counts; getToken cannot make
     * this distinction because it returns "" both for a missing key and for a stored empty one.
     */
    public static boolean containsToken() {
        return App.getInstance().getAppPreferences().contains(DRIVER_HASH);
    }

    public static void removeToken() {
        App.getInstance().getAppPreferences().remove(DRIVER_HASH);
    }

    /**
     * Empties Hawk and the preferences together; RegisterActivity calls this on a 403 response
     * before sending the user back to login.
     */
    public static void removeAll() {
        Hawk.deleteAll();
        App.getInstance().getAppPreferences().clear();
    }

    /**
     * Stored as a Boolean so the default false applies until setVerified runs.
     */
    public static boolean isVerified() {
        // Returns false when no verification has been stored.
        return Hawk.get(VERIFIED, false);
    }

    public static void setVerified(boolean verified) {
        Hawk.put(VERIFIED, verified);
    }

    public static int getStep() {
        return Hawk.get(STEP, 0);
    }

    public static void setStep(int step) {
        Hawk.put(STEP, step);
    }

    public static void setCancelReasons(String cancelReasons) {
        Hawk.put(CANCEL_REASONS, cancelReasons);
    }

    public static String getCancelReasons() {
        return Hawk.get(CANCEL_REASONS, "");
    }

    public static void setServices(String services) {
        Hawk.put(SERVICES, services);
    }

    public static void setUserPhone(String userPhone) {
        Hawk.put(USER_PHONE, userPhone);
    }

    public static String getUserPhone() {
        return Hawk.get(USER_PHONE, "");
    }

    public static boolean containsUserPhone() {
        return Hawk.contains(USER_PHONE);
    }

    public static void removeUserPhone() {
        Hawk.delete(USER_PHONE);
    }

    public static void setOrderRun(String orderRun) {
        Hawk.put(ORDER_RUN, orderRun);
    }

    public static String getOrderRun() {
        return Hawk.get(ORDER_RUN, "");
    }

    public static boolean containsOrderRun() {
        return Hawk.contains(ORDER_RUN);
    }

    public static void removeOrderRun() {
        Hawk.delete(ORDER_RUN);
    }

    public static void setOrderRequest(OrderRequest orderRequest) {
        Hawk.put(ORDER_REQUEST, orderRequest);
    }

    public static OrderRequest getOrderRequest() {
        return Hawk.get(ORDER_REQUEST);
    }

    public static boolean containsOrderRequest() {
        return Hawk.contains(ORDER_REQUEST);
    }

    public static void removeOrderRequest() {
        Hawk.delete(ORDER_REQUEST);
    }

    /**
     * Each order gets its own key made from ORDER plus the id, so orderId 42 is stored under
     * "order42". That key is separate from the single ORDER_RUN entry.
     */
    public static void putOrder(int orderId, String orderRun) {
        Hawk.put(ORDER + orderId, orderRun);
    }

    public static String getOrder(int orderId) {
        return Hawk.get(ORDER + orderId, "");
    }

    public static void removeOrder(int orderId) {
        Hawk.delete(ORDER + orderId);
    }

    /**
     * The default is a JSON-style empty array rather than "", so callers that parse the result get
     * an empty list when nothing has been saved.
     */
    public static String getServices() {
        return Hawk.get(SERVICES, "[]");
    }

    public static void setSelectFileName(String fileName) {
        Hawk.put(FILE_NAME, fileName);
    }

    /**
     * Unlike the other string getters, no default is passed here.
     */
    public static String getSelectFileName() {
        return Hawk.get(FILE_NAME);
    }

    public static void setCurrentStatus(int currentStatus) {
        Hawk.put(CURRENT_STATUS, currentStatus);
    }

    /**
     * The default is 1, not 0, so a fresh install reports status 1.
     */
    public static int getCurrentStatus() {
        return Hawk.get(CURRENT_STATUS, 1);
    }
}
