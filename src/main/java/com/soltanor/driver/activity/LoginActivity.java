/*
 * Login screen that sets its orientation from the is_tablet resource, landscape on tablets and
 * portrait otherwise, sets up the shared toolbar and puts a LoginFragment into the container.
 */
package com.soltanor.driver.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.soltanor.driver.R;
import com.soltanor.driver.fragment.login.LoginFragment;

public class LoginActivity extends ToolbarActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_login_new);

        setToolbar();

        // After recreation the fragment manager has already restored the previous fragment, and
        // replacing it here would throw away its state.
        if (savedInstanceState != null) return;

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new LoginFragment())
                .commit();
    }

}
