/*
 * Drives the sign-in screen. onCreateView makes this fragment the click and editor-action listener
 * for its inputs, buttons and links, and fills the email field from the stored last_email
 * preference. A login tap checks the fields; showStartSyncDialog then asks the user to confirm,
 * opens a progress dialog and calls login, which posts the email and a SHA1 hash of the password
 * to user/login. On success the response values go into preferences, and local data is deleted
 * when the account differs from last_email. The sync and message services then start and the panel
 * switches to an ECard or Sync fragment. The progressDialog field and the isLoginCanceled flag let
 * late callbacks be ignored after a cancel or a newer attempt.
 */
package com.selnoren.scanner.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.loopj.android.http.GsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.selnoren.scanner.App;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.accessor.DB;
import com.selnoren.scanner.sync.KokHttpClient;
import com.selnoren.scanner.sync.MsgService;
import com.selnoren.scanner.sync.SyncService;
import com.selnoren.scanner.user.ActionBarCenterViewUtil;
import com.selnoren.scanner.user.ForgetActivity;
import com.selnoren.scanner.user.LoginActivity;
import com.selnoren.scanner.user.RegisterActivity;
import com.selnoren.scanner.user.vo.RegisterResponse;
import com.selnoren.scanner.util.Common;
import com.selnoren.scanner.util.EncryptUtil;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.RegexUtil;
import com.selnoren.scanner.widget.CustomizedDialog;

import java.net.UnknownHostException;

import org.apache.http.client.HttpResponseException;

public class LoginFragment extends SherlockFragment implements
        View.OnClickListener, TextView.OnEditorActionListener {
    private View v;

    private EditText mEtEmail;

    private EditText mEtPwd;

    private Button mBtnLogin;

    private Button mBtnRegister;

    private TextView mForget;

    private ImageView mDelEmail;

    private ImageView mDelPwd;

    private RelativeLayout mPrivilege;

    /**
     * Dialog of the current login attempt, replaced on each confirmed attempt; request callbacks
     * compare their captured copy with this field to tell whether they still belong to the latest
     * attempt.
     */
    private ProgressDialog progressDialog;

    /**
     * Set when login is tapped; showStartSyncDialog compares this email with last_email and passes
     * both values to login.
     */
    private String email;

    private String pwd;

    /**
     * Explicit intent that opens LoginActivity; it needs only a context, not an instance of this
     * fragment.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    };

    /**
     * Created in onCreateView, which adds the centred action bar title, and used again in
     * onDestroyView to remove that title.
     */
    private ActionBarCenterViewUtil mActionBarCenterViewUtil;
    
    @Override
    public void onDestroyView() {
        // Takes down the title view before the view hierarchy goes away; this requires
        // onCreateView to have created the helper first.
        mActionBarCenterViewUtil.removeActionbarMiddleView();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ((PanelActivity) getSherlockActivity()).setContent(this);
        // Inflated without a parent, so the root's layout parameters are not taken from container.
        v = inflater.inflate(R.layout.login, null);
        mEtEmail = (EditText) v.findViewById(R.id.et_email);
        mEtEmail.setOnClickListener(this);
        mEtEmail.setOnEditorActionListener(this);

        mEtPwd = (EditText) v.findViewById(R.id.et_pwd);
        mEtPwd.setOnClickListener(this);
        mEtPwd.setOnEditorActionListener(this);

        // Fills in the account used last, if one is stored; with no preference the field keeps its
        // layout default.
        if (getPreferenceValue("last_email") != null) {
            mEtEmail.setText(getPreferenceValue("last_email"));
        }

        mBtnLogin = (Button) v.findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(this);

        mBtnRegister = (Button) v.findViewById(R.id.btn_register);
        mBtnRegister.setOnClickListener(this);

        mForget = (TextView) v.findViewById(R.id.txt_forget);
        mForget.setOnClickListener(this);

        mDelEmail = (ImageView) v.findViewById(R.id.user_del_email);
        mDelEmail.setOnClickListener(this);

        mDelPwd = (ImageView) v.findViewById(R.id.user_del_pwd);
        mDelPwd.setOnClickListener(this);

        mPrivilege = (RelativeLayout) v.findViewById(R.id.user_privilege);
        mPrivilege.setOnClickListener(this);

        mActionBarCenterViewUtil = new ActionBarCenterViewUtil();
        mActionBarCenterViewUtil.addActionbarMiddleView(getActivity(), R.string.login);
        
        // This screen adds no action bar menu items.
        setHasOptionsMenu(false);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.user_del_email:
            mEtEmail.setText("");
            break;
        case R.id.user_del_pwd:
            mEtPwd.setText("");
            break;
        case R.id.btn_login:
            // Validate
            email = mEtEmail.getText().toString();
            pwd = mEtPwd.getText().toString();
            if (pwd.length() < 6) {
                shortToast(R.string.short_pwd);
                break;
            }
            if (!RegexUtil.isEmail(email)) {
                shortToast(R.string.wrong_email_address);
                break;
            }
            // Hides the keyboard before the confirmation dialog appears.
            Common.hideInputSoftWindow(mEtPwd);
            if (getArguments() != null
                    && getArguments().getBoolean("bEcard")) {
                showStartSyncDialog();
            } else {
                showStartSyncDialog();
            }

            break;

        case R.id.btn_register:
            // The current field contents, validated or not, go to registration so the user need
            // not type them again.
            Intent intent = RegisterActivity.getIntent(getActivity());
            intent.putExtra("email", mEtEmail.getText().toString());
            intent.putExtra("pwd", mEtPwd.getText().toString());
            startActivity(intent);
            break;

        case R.id.txt_forget:
            Intent forgetIntent = new Intent();
            forgetIntent.setClass(getActivity(), ForgetActivity.class);
            forgetIntent.putExtra("email", mEtEmail.getText().toString());
            startActivity(forgetIntent);
            break;

        case R.id.user_privilege:
            // setContentView runs after show(), because AlertDialog builds its own content on
            // first show and would otherwise overwrite the custom layout; the layout's back button
            // dismisses the dialog.
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .create();
            dialog.show();

            dialog.setContentView(R.layout.user_privilege);

            Button back = (Button) dialog.findViewById(R.id.user_privilege_back);
            back.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                }
            });
            break;
        default:
            break;
        }
    }

    private void showStartSyncDialog() {
        // Uses the stronger confirmation text only when a previous account is stored and differs
        // from the email being logged in; with no last_email the default message stays.
        String msg = getString(R.string.confirm_login_content);
        // warn when logging in with an account other than the last one
       if (getPreferenceValue("last_email") != null
                && !getPreferenceValue("last_email").equals(email))
        {
            msg = getString(R.string.confirm_login_content_dif_account);
        }
        CustomizedDialog.Builder(
                getActivity(),
                getString(R.string.confirm_login_title),
                msg,
                new CustomizedDialog.CustomizeDialogClickListener() {
                    @Override
                    public void onPositiveClick(View v, Dialog dialog) {
                        dialog.dismiss();
                        // A fresh dialog for each confirmed attempt; login captures this instance,
                        // so callbacks from any earlier request stop matching it and do nothing.
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setTitle(R.string.login_ing);
                        progressDialog.setMessage(getString(R.string.login_ing));
                        progressDialog.show();
                        // A touch outside does not dismiss the dialog, but back still cancels it
                        // and fires the cancel listener.
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Marks the current attempt as abandoned, so its callbacks
                                        // skip the preference writes, navigation and toasts.
                                        isLoginCanceled = true;
                                        shortToast(R.string.login_canceled);
                                    }
                                });

                        // Cleared before the request so that a cancel from an earlier attempt does
                        // not suppress this one.
                        isLoginCanceled = false;
                        login(email, pwd);
                    }

                    @Override
                    public void onNegativeClick(View v, Dialog dialog) {
                        dialog.dismiss();
                    };
                }).show();
    }

    /**
     * Posts the same login request as login, but on success it stores the session and always opens
     * ECardFragment; it has no progress dialog, no sync or message service, and checks only
     * isLoginCanceled.
     */
    private void loginFromEcard(final String email, String pwd) {
        RequestParams params = new RequestParams();
        params.put("email", mEtEmail.getText().toString());
        // The password is sent as a SHA1 digest of the field text; both values are read from the
        // fields, not from the parameters.
        params.put("pwd", EncryptUtil.SHA1(mEtPwd.getText().toString()));

        KokHttpClient.post("user/login", "type_sync", params, new GsonHttpResponseHandler<RegisterResponse>(RegisterResponse.class){

            @Override
            public void onGsonSuccess(int statusCode, RegisterResponse result) {
                if (!isLoginCanceled) {
                    // a different account than the last one: drop local data
                    if (getPreferenceValue("last_email") != null
                            && !getPreferenceValue("last_email").equals(email))
                    {
                        DB.get().deleteAllData();
                    }
                    Common.editPreference("login_pay_state", result.payment_status);
                    Common.editPreference("login_uuid", result.uuid);
                    Common.editPreference("login_token", result.token);
                    Common.editPreference("login_state", "login_state_in");
                    Common.editPreference("login_account_name", mEtEmail.getText().toString());
                    App.get().getKokAccount().login();
                    ((PanelActivity) getSherlockActivity()).switchContent(new ECardFragment());
                }
            }

            @Override
            public void onHttpFailure(HttpResponseException e, String content) {
                if (isLoginCanceled) {
                }
            }

            @Override
            public void onUnknownHost(UnknownHostException e, String content) {
                // The default unknown-host handling runs only while the attempt is not canceled.
                if (!isLoginCanceled) {
                    super.onUnknownHost(e, content);
                }
            }

            @Override
            public void onConnectError(Exception e, String content) {
                if (!isLoginCanceled) {
                    super.onConnectError(e, content);
                }
            }
        });
    }

    /**
     * Shared by all pending callbacks; the progress dialog's cancel listener sets it to true, and
     * each newly confirmed attempt resets it to false.
     */
    private boolean isLoginCanceled = false;

    private void login(final String email, String pwd) {
        // Captures this attempt's dialog; each callback goes on only if progressDialog still holds
        // the same instance, so after a second confirmed attempt the first request's responses are
        // ignored.
        final ProgressDialog requestDialog = progressDialog;
        RequestParams params = new RequestParams();
        params.put("email", mEtEmail.getText().toString());
        params.put("pwd", EncryptUtil.SHA1(mEtPwd.getText().toString()));

        KokHttpClient.post(
                "user/login",
                "type_sync",
                params,
                new GsonHttpResponseHandler<RegisterResponse>(
                        RegisterResponse.class) {

                    @Override
                    public void onGsonSuccess(int statusCode, RegisterResponse result) {
                        L.d("Login", "onGsonSuccess");
                        if (!isLoginCanceled && requestDialog == progressDialog) {
                            // a different account than the last one: drop local data
                            if (getPreferenceValue("last_email") != null
                                    && !getPreferenceValue("last_email").equals(email)) {
                                DB.get().deleteAllData();
                            }
                            // Session data from the response is saved before the account object's
                            // login and reCheck run.
                            Common.editPreference("login_pay_state", result.payment_status);
                            Common.editPreference("login_uuid", result.uuid);
                            Common.editPreference("login_token", result.token);
                            Common.editPreference("login_state",
                                    "login_state_in");
                            Common.editPreference("login_account_name",
                                    mEtEmail.getText().toString());
                            Common.editPreference("login_status", result.status);
                            App.get().getKokAccount().login();
                            App.get().reCheck();

                            progressDialog.dismiss();

                            // Sync starts right after login; the shared App.progress is reset to 0
                            // and showSyncProgress is raised before the next fragment is shown.
                            Intent intent = new Intent(getActivity(), SyncService.class);
                            getActivity().startService(intent);

                            App.progress = 0f;
                            App.showSyncProgress = true;

                            // The bEcard argument picks where to go: true opens ECardFragment, and
                            // absent or false opens SyncFragment.
                            if (getArguments() != null
                                    && getArguments().getBoolean("bEcard")) {
                                ((PanelActivity) getSherlockActivity())
                                        .switchContent(new ECardFragment());
                            } else {
                                ((PanelActivity) getSherlockActivity())
                                        .switchContent(new SyncFragment());
                            }
                            shortToast(R.string.login_success);

                            // start loading messages
                            App.get().startService(MsgService.getIntent(getActivity()));
                        }
                    }

                    @Override
                    public void onHttpFailure(HttpResponseException e, String content) {
                        L.d("Login", "onHttpFailure");
                        if (!isLoginCanceled && requestDialog == progressDialog) {
                            progressDialog.dismiss();
                            // Any HTTP error status is shown to the user as a wrong email or
                            // password.
                            shortToast(R.string.wrong_email_or_pwd);
                        }
                    }

                    @Override
                    public void onUnknownHost(final UnknownHostException e, String content) {
                        L.d("Login", "onUnknownHost");
                        if (!isLoginCanceled && requestDialog == progressDialog) {
                            // Network failures show a timeout toast and close the dialog, and then
                            // the handler's default handling also runs.
                            shortToast(R.string.sync_timeout);
                            progressDialog.dismiss();
                            super.onUnknownHost(e, content);
                        }
                    }

                    @Override
                    public void onConnectError(Exception e, String content) {
                        L.d("Login", "onConnectError");
                        if (!isLoginCanceled && requestDialog == progressDialog) {
                            shortToast(R.string.sync_timeout);
                            progressDialog.dismiss();
                            super.onConnectError(e, content);
                        }
                    }
                });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The editor action on the email field moves focus to the password field; on the password
        // field it only hides the keyboard and does not submit. Returning false also leaves the
        // action to the framework's default handling.
        if (v == mEtEmail) {
            mEtPwd.requestFocus();
        } else if (v == mEtPwd) {
            Common.hideInputSoftWindow(mEtPwd);
        }
        return false;
    }

}
