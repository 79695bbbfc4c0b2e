/*
 * Builds and shows a title-less dialog holding login and password fields, a validate button and a
 * loader, and passes the typed text to a weakly held callback. showCorporateLoginPopup must run
 * before setLoaderVisibility, setLoginText or dismissPopup, because those use the views and dialog
 * it stores. Each call inflates a new view and replaces the stored references, so the other
 * methods act only on the latest dialog.
 */
package com.melvarex.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.marslhebdo.R;

import java.lang.ref.WeakReference;

public class CorporateLoginPopup {

    private LinearLayout loader;
    private TextView validateButton;
    private EditText loginEditText;
    private EditText passwordEditText;
    private Dialog alertDialog;

    private WeakReference<CorporateLoginPopupCallback> corporateLoginPopupCallbackWeakReference;

    public void setCorporateLoginPopupCallback(
            CorporateLoginPopupCallback corporateLoginPopupCallback) {
        corporateLoginPopupCallbackWeakReference = new WeakReference<CorporateLoginPopupCallback>(
                corporateLoginPopupCallback);
    }

    private View.OnClickListener onValidateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A validate click does nothing once the callback has been collected. The callback
            // must already be set, because the reference field is read here.
            if (corporateLoginPopupCallbackWeakReference.get() != null) {
                corporateLoginPopupCallbackWeakReference.get()
                        .onValidateButtonClicked(
                                loginEditText.getText().toString(),
                                passwordEditText.getText().toString());
            }
        }
    };

    /**
     * Inflated without a parent because the dialog becomes the parent through setContentView.
     */
    @SuppressLint("InflateParams")
    public void showCorporateLoginPopup(View parentView) {
        LayoutInflater inflater = (LayoutInflater) parentView.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View corporateLoginPopupView = inflater.inflate(
                R.layout.corporate_login_popup, null);
        // If inflation yields null, no dialog is created and the stored fields keep their earlier
        // values.
        if (corporateLoginPopupView != null) {
            this.validateButton = (TextView) corporateLoginPopupView
                    .findViewById(R.id.validate_button);
            this.validateButton.setOnClickListener(onValidateClickListener);
            this.loginEditText = (EditText) corporateLoginPopupView
                    .findViewById(R.id.email_edit_text);
            this.passwordEditText = (EditText) corporateLoginPopupView
                    .findViewById(R.id.password_edit_text);
            this.loader = (LinearLayout) corporateLoginPopupView
                    .findViewById(R.id.loader);
            alertDialog = new Dialog(parentView.getContext());
            // The window's animation style and no-title feature are applied before setContentView
            // and show, so they take effect for this dialog.
            alertDialog.getWindow().setWindowAnimations(R.style.PopupAnim);
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setContentView(corporateLoginPopupView);
            // Makes the window background transparent so only the inflated layout's own drawing is
            // visible.
            alertDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            alertDialog.show();
        }
    }

    public void setLoaderVisibility(boolean isVisible) {
        if (isVisible) {
            this.loader.setVisibility(View.VISIBLE);
        } else {
            this.loader.setVisibility(View.GONE);
        }
    }

    /**
     * Pre-fills the login field. A non-empty value moves focus to the password field, while null
     * or empty leaves focus unchanged, since TextUtils.isEmpty treats both as empty.
     */
    public void setLoginText(String email) {
        this.loginEditText.setText(email);
        if (!TextUtils.isEmpty(email)) {
            this.passwordEditText.requestFocus();
        }
    }

    public void dismissPopup() {
        this.alertDialog.dismiss();
    }

    public interface CorporateLoginPopupCallback {
        void onValidateButtonClicked(String login, String password);
    }
}
