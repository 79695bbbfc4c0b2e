package com.melvarex.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.marslhebdo.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Class that display the editor subscription zone.
 */
public class EditorSubscriptionView extends LinearLayout {

    /**
     * Interface for handling the click events sent by this View.
     */
    public interface EditorSubscriptionViewCallback {
        /**
         * Connect to the editor button has been clicked.
         *
         * @param login    Connection login
         * @param password Connection password
         */
        public void onConnectToEditorButtonClicked(String login, String password);

        /**
         * Disconnect from the editor button has been clicked.
         */
        public void onDisconnectFromEditorButtonClicked();

        /**
         * Forgotten password link has been clicked.
         */
        public void onForgottenPasswordLinkClicked();

        /**
         * Create an account button has been clicked.
         */
        public void onCreateAnAccountButtonClicked();
    }


    /**
     * View elements displayed in this View.
     */
    private TextView editorSubscriptionDescriptionTextView;
    private EditText loginEditText;
    private EditText passwordEditText;
    private TextView connectToEditorButton;
    private TextView forgottenPasswordTextLink;
    private ProgressBar loader;
    private TextView createAccountTitleTextView;
    private TextView createAccountDescriptionTextView;
    private TextView createAccountButton;

    /**
     * WeakReference to the {@link com.melvarex.views.EditorSubscriptionView.EditorSubscriptionViewCallback} where the View will send the click events.
     */
    private WeakReference<EditorSubscriptionViewCallback> editorSubscriptionViewCallbackWeakReference;

    /**
     * {@link android.view.View.OnClickListener} object that handle click events on this View.
     */
    private OnClickListener onButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // Clicks are routed by the text of the clicked view's tag, compared with these
            // localized strings. The connect button's tag is set in showLoginToEditorSubscription
            // and showLogoutFromEditorSubscription, so that one button switches between connect
            // and disconnect.
            if (TextUtils.equals(v.getTag().toString(), getResources().getString(R.string.connect))) {
                // The callback is held only weakly and may have been cleared, so each branch
                // checks it before calling it. If it is cleared, the click does nothing except
                // hide the keyboard.
                if (editorSubscriptionViewCallbackWeakReference.get() != null) {
                    // Both fields are read at click time. The watcher only enables this button
                    // when both are non-empty.
                    editorSubscriptionViewCallbackWeakReference.get().onConnectToEditorButtonClicked(loginEditText.getText().toString(), passwordEditText.getText().toString());
                }
            } else if (TextUtils.equals(v.getTag().toString(), getResources().getString(R.string.disconnect))) {
                if (editorSubscriptionViewCallbackWeakReference.get() != null) {
                    editorSubscriptionViewCallbackWeakReference.get().onDisconnectFromEditorButtonClicked();
                }
            } else if (TextUtils.equals(v.getTag().toString(), getResources().getString(R.string.forgottent_password))) {
                if (editorSubscriptionViewCallbackWeakReference.get() != null) {
                    editorSubscriptionViewCallbackWeakReference.get().onForgottenPasswordLinkClicked();
                }
            } else if (TextUtils.equals(v.getTag().toString(), getResources().getString(R.string.create_account))) {
                if (editorSubscriptionViewCallbackWeakReference.get() != null) {
                    editorSubscriptionViewCallbackWeakReference.get().onCreateAnAccountButtonClicked();
                }
            }

            // This runs after every click, including clicks whose tag matches none of the strings
            // above.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    };

    /**
     * {@link android.text.TextWatcher} that enable the connect button only when login and password fields are not empty.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }


        @Override
        public void afterTextChanged(Editable s) {

            // The button is enabled only when both fields hold at least one character. The
            // selected state is always the inverse of the enabled state.
            if (!TextUtils.isEmpty(loginEditText.getText().toString()) && !TextUtils.isEmpty(passwordEditText.getText().toString())) {
                connectToEditorButton.setSelected(false);
                connectToEditorButton.setEnabled(true);
            } else {
                connectToEditorButton.setSelected(true);
                connectToEditorButton.setEnabled(false);
            }
        }
    };


    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context
     */
    public EditorSubscriptionView(Context context) {
        super(context);
    }


    /**
     * Constructor that is called when inflating a view from XML.
     *
     * @param context activity's context that creates this EditorSubscriptionView.
     * @param attrs   AttributeSet contains the set of XML attributes from the UI class layout file.
     */
    public EditorSubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Perform inflation from XML and apply a class-specific base style from a theme attribute.
     *
     * @param context      the Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs        The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a reference to a style resource that supplies default values.
     */
    public EditorSubscriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Method used set an Object handling the click events.
     *
     * @param editorSubscriptionViewCallback Object handling the click events. Must implement {@link com.melvarex.views.EditorSubscriptionView.EditorSubscriptionViewCallback}.
     */
    public void setEditorSubscriptionViewCallback(EditorSubscriptionViewCallback editorSubscriptionViewCallback) {
        // Only a weak reference is kept, so the caller must hold its own reference to the callback
        // or clicks will stop being delivered.
        this.editorSubscriptionViewCallbackWeakReference = new WeakReference<>(editorSubscriptionViewCallback);
    }


    /**
     * Called when the inflation is finished.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children can be looked up only once inflation has finished, so initView must run here
        // and not in the constructors.
        initView();
    }


    /**
     * Method that will initialize UI elements and all impact graphical components.
     */
    public void initView() {
        editorSubscriptionDescriptionTextView = (TextView) findViewById(R.id.editor_subscription_description_text_view);
        // The app name is substituted into the description's format string.
        editorSubscriptionDescriptionTextView.setText(String.format(getContext().getString(R.string.editor_subscription_description), getContext().getString(R.string.app_name)));
        loginEditText = (EditText) findViewById(R.id.login_edit_text);
        // The same watcher is attached to both fields, so editing either one re-checks both.
        loginEditText.addTextChangedListener(textWatcher);
        loginEditText.setHintTextColor(Utils.getColorWrapper(getContext(), R.color.primary));
        passwordEditText = (EditText) findViewById(R.id.password_edit_text);
        passwordEditText.addTextChangedListener(textWatcher);
        passwordEditText.setHintTextColor(Utils.getColorWrapper(getContext(), R.color.primary));
        connectToEditorButton = (TextView) findViewById(R.id.connect_to_editor_button);
        connectToEditorButton.setOnClickListener(onButtonClickListener);
        // The initial state matches what the watcher produces for empty fields: selected and
        // disabled.
        connectToEditorButton.setSelected(true);
        connectToEditorButton.setEnabled(false);
        forgottenPasswordTextLink = (TextView) findViewById(R.id.forgotten_password_text_view);
        forgottenPasswordTextLink.setOnClickListener(onButtonClickListener);
        loader = (ProgressBar) findViewById(R.id.loader);
        createAccountTitleTextView = (TextView) findViewById(R.id.create_account_title_text_view);
        createAccountDescriptionTextView = (TextView) findViewById(R.id.create_account_description_text_view);
        createAccountButton = (TextView) findViewById(R.id.create_account_button);
        createAccountButton.setOnClickListener(onButtonClickListener);
    }


    /**
     * Method that will set the editor subscription zone into a "disconnected" mode.
     */
    public void showLoginToEditorSubscription() {
        // The same string is used as both the label and the tag, so the click listener will route
        // this button to the connect callback.
        String connectButtonText = getResources().getString(R.string.connect);
        connectToEditorButton.setText(connectButtonText);
        connectToEditorButton.setTag(connectButtonText);
        // Clearing the password triggers the watcher, which disables the connect button.
        passwordEditText.setText("");
    }


    /**
     * Method that will set the editor subscription zone into a "connected" mode.
     */
    public void showLogoutFromEditorSubscription(String login, String password) {
        // Setting both fields triggers the watcher. When both values are non-empty, the button
        // becomes enabled for disconnecting.
        loginEditText.setText(login);
        passwordEditText.setText(password);
        // From here on, the tag routes clicks on this button to the disconnect callback.
        String connectButtonText = getResources().getString(R.string.disconnect);
        connectToEditorButton.setText(connectButtonText);
        connectToEditorButton.setTag(connectButtonText);

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden for the window this view is attached to.
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }


    /**
     * Method that will show the loader elements when connecting button has been clicked.
     */
    public void showLoader() {
        loader.setVisibility(View.VISIBLE);
    }


    /**
     * Method that will hide the loader elements.
     */
    public void hideLoader() {
        loader.setVisibility(View.GONE);
    }


    /**
     * Method that will show the forgotten password link.
     */
    public void showForgottenPasswordLink() {
        forgottenPasswordTextLink.setVisibility(View.VISIBLE);
    }


    /**
     * Method that will show the create account button.
     */
    public void showCreateAnAccountSection() {
        createAccountTitleTextView.setVisibility(View.VISIBLE);
        createAccountDescriptionTextView.setVisibility(View.VISIBLE);
        createAccountButton.setVisibility(View.VISIBLE);
    }
}
