package com.milerio.atc;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.milerio.atc.util.LocaleHelper;
import com.milerio.atc.util.ThreadUtil;
import com.milerio.atc.util.TransferHistorySyncHelper;

import org.json.JSONObject;

/**
 * Sign-in with Supabase's password grant. A user already signed in goes straight on to the
 * dashboard.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText etUser;
    private EditText etPassword;
    private TextView tvError;
    private Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LocaleHelper.setLocale(this, LocaleHelper.getSavedLanguage(this));
        super.onCreate(savedInstanceState);
        if (new PrefManager(getApplicationContext()).isLoggedIn()) {
            openDashboard();
            return;
        }
        setContentView(R.layout.activity_login);
        etUser = findViewById(R.id.etLoginUser);
        etPassword = findViewById(R.id.etLoginPassword);
        tvError = findViewById(R.id.tvLoginError);
        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    private void attemptLogin() {
        final String user = etUser.getText().toString().trim();
        final String password = etPassword.getText().toString();
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
            tvError.setText(R.string.login_empty_fields);
            return;
        }
        btnLogin.setEnabled(false);
        tvError.setText(R.string.login_in_progress);
        ThreadUtil.getInstance().getExService().execute(new Runnable() {
            @Override
            public void run() {
                int error = 0;
                try {
                    JSONObject body = new JSONObject().put("email", user).put("password", password);
                    JSONObject session = new JSONObject(TransferHistorySyncHelper.request(getApplicationContext(),
                            "POST", "/auth/v1/token?grant_type=password", body.toString()));
                    JSONObject meta = session.getJSONObject("user").optJSONObject("user_metadata");
                    if (meta == null) {
                        meta = new JSONObject();
                    }
                    new PrefManager(getApplicationContext()).saveLoginDetails(meta.optString("username", user),
                            meta.optString("tenant_id", ""), meta.optString("location_name", ""),
                            session.getString("access_token"));
                } catch (TransferHistorySyncHelper.HttpError e) {
                    error = e.code == 400 || e.code == 401 ? R.string.login_failed : R.string.login_network_error;
                } catch (Exception e) {
                    error = R.string.login_network_error;
                }
                final int message = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        btnLogin.setEnabled(true);
                        if (message == 0) {
                            openDashboard();
                        } else {
                            tvError.setText(message);
                        }
                    }
                });
            }
        });
    }

    private void openDashboard() {
        startActivity(new Intent(this, SelectMainActivity.class));
        finish();
    }
}
