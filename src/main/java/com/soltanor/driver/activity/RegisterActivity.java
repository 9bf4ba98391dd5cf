/*
 * Registration screen that re-runs the server check every time it resumes. It fetches the profile,
 * stores it, then requests the verification status. A verified driver is marked in Storage and
 * sent to ActivityMain, and this screen finishes. Otherwise the RegisterFragment for the server's
 * step is shown. A 403 clears all stored data and returns to login; any other error opens a retry
 * dialog. The request is cancelled in onPause.
 */
package com.soltanor.driver.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.soltanor.driver.R;
import com.soltanor.driver.Storage;
import com.soltanor.driver.api.Api;
import com.soltanor.driver.dialog.NoConnectionDialog;
import com.soltanor.driver.fragment.register.RegisterFragment;
import com.soltanor.driver.util.RxUtils;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscription;

public class RegisterActivity extends ToolbarActivity {

    /**
     * The step of the fragment on screen; -1 means none has been shown yet.
     */
    private int step = -1;

    public static void start(Context context) {
        context.startActivity(new Intent(context, RegisterActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_register_new);

        setToolbar();
        setTitle(R.string.registration);

        setNavigationOnClickListener(view -> onBackPressed());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume, so the result is refreshed after returning from another
        // screen.
        loadIsVerified();
    }

    private Subscription subscription;

    @Override
    protected void onPause() {
        super.onPause();
        // The check still on its way is dropped; onResume starts it again.
        RxUtils.unsubscribe(subscription);
    }

    public void loadIsVerified() {
        // The verification request is only made after the profile request succeeds and the profile
        // has been saved.
        subscription = Api.rido.profile()
                .flatMap(profile -> {
                    Storage.setProfile(profile);
                    return Api.rido.verified();
                })
                .doOnSubscribe(this::showProgress)
                .doOnTerminate(this::hideProgress)
                .subscribe(verified -> {
            if (verified.isVerified()) {
                Storage.setVerified(true);
                startActivity(new Intent(this, ActivityMain.class));
                finish();
            } else {
                int step = verified.getStep();
                // The fragment is replaced only on the first result or when the server moves to
                // step 5 from another step. For example, with this.step at -1 and a server step of
                // 2, step 2 is shown; a later result of 3 leaves step 2 in place, while a result
                // of 5 replaces it.
                if (this.step == -1 || (step == 5 && this.step != step)) {
                    this.step = step;
                    // Pops the entire back stack, so pressing back cannot return to a fragment
                    // from an earlier step.
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, RegisterFragment.newInstance(step))
                            .commitAllowingStateLoss();
                }
            }
        }, RxUtils.safe(e -> {
            // On a 403, every stored value is wiped, login is opened, the STOP_SERVICE broadcast
            // is sent and this screen closes.
            if (e instanceof HttpException && ((HttpException) e).code() == 403) {
                Storage.removeAll();
                LoginActivity.start(this);
                sendBroadcast(new Intent("com.soltanor.driver.STOP_SERVICE"));
                finish();
                return;
            }
            // The dialog's apply action calls loadIsVerified again, which starts a new request and
            // replaces the subscription.
            NoConnectionDialog.newInstance()
                    .setOnApplyListener(view -> loadIsVerified())
                    .show(getSupportFragmentManager());
        }));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
