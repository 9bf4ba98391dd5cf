package com.soltanor.driver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.soltanor.driver.activity.ActivityMain;
import com.soltanor.driver.activity.RegisterActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** A new driver at a registration step, and the app started for them as it starts: ActivityMain, then RegisterActivity. */
public abstract class RegisterTestBase extends AppTestBase {

    protected static final String PHONE = "79005550001";
    private static final String API = "http://api.example:8888/api/0.1/";

    protected ActivityController<RegisterActivity> controller;
    protected RegisterActivity activity;

    /** Logs a new driver in through the backend's REST, as the login screens would, and fills the earlier steps. */
    protected void newDriver(int step) throws IOException {
        post("login", new FormBody.Builder().add("PHONE", PHONE));
        post("login", new FormBody.Builder().add("PHONE", PHONE).add("SMS", backend.smsCode(PHONE)));
        if (step >= 2) {
            post("register?hash=" + backend.token(PHONE), new FormBody.Builder().add("LAST_NAME", "Петров")
                    .add("FIRST_NAME", "Иван").add("EMAIL", "ivan@example.com").add("REGION_ID", "2"));
        }
        if (step >= 3) {
            post("register?hash=" + backend.token(PHONE), new FormBody.Builder().add("NUMBER", "А123ВС77")
                    .add("BRAND_ID", "1").add("MODEL_ID", "12").add("CAR_COLOR_ID", "1"));
        }
        Storage.setToken(backend.token(PHONE));
        Storage.setVerified(false);
    }

    private static void post(String path, FormBody.Builder form) throws IOException {
        new OkHttpClient().newCall(new Request.Builder().url(API + path).post(form.build()).build()).execute().close();
    }

    /** Launches ActivityMain, follows it to RegisterActivity and waits for the step screen or what the poll opens. */
    protected RegisterActivity start() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(RegisterActivity.class, next).setup();
        activity = controller.get();
        waitFor("the step screen", () -> activity.findViewById(R.id.container) != null
                && (activity.getSupportFragmentManager().findFragmentById(R.id.container) != null || activity.isFinishing()));
        return activity;
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected String text(int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    protected AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an item of the latest single-choice dialog. */
    protected void pick(int position) {
        dialog().getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on a row of a RecyclerView, as a finger gives it. */
    protected static void tap(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
