/*
 * Collects an e-mail address and a password typed twice, validates them locally, and posts a
 * registration request as JSON. The signup button is dimmed and disabled while the request is
 * pending and restored in both the response and error callbacks. On success it saves the returned
 * user id and e-mail to the shared "PREFS" store, then opens the login screen with the credentials
 * as intent extras. Back navigation and doCancel return to InitialActivity instead.
 */
package com.zendenex;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends Activity {

	private Button btnSignup;
	private EditText txtSignupUsername;
	private EditText txtSignupPassword1;
	private EditText txtSignupPassword2;
	private SharedPreferences sharedPref;

	/**
	 * Returns early when nothing has focus, because the focused view's window token is needed to
	 * hide the keyboard.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		if(null==activity.getCurrentFocus())return;
		InputMethodManager inputMethodManager =
				(InputMethodManager) activity.getSystemService(
						Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(
				activity.getCurrentFocus().getWindowToken(), 0);
	}
	/**
	 * Walks the view tree depth-first from the given root, so every non-EditText view at any depth
	 * hides the keyboard when touched.
	 */
	public void setupUI(View view) {

		//Set up touch listener for non-text box views to hide keyboard.
		if(!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(SignupActivity.this);
					// Returning false leaves the touch unconsumed, so clicks and the view's other
					// handlers still fire after the keyboard is hidden.
					return false;
				}
			});
		}

		//If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}
	@Override
	public void onBackPressed() {
		// The default handling finishes this activity. doCancel then starts InitialActivity
		// explicitly, so that screen is shown even if it is not on the back stack.
		super.onBackPressed();
		doCancel();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Sets the fade animation used when this activity is shown.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
		// if we are running on tv, do not force orientation
		if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_signup);

		// Must run after setContentView, otherwise findViewById returns null and no touch
		// listeners are installed.
		setupUI(findViewById(R.id.signupMainLayout));

		btnSignup = (Button) findViewById(R.id.btnSignup);
		txtSignupUsername = (EditText) findViewById(R.id.txtSignupUsername);
		txtSignupPassword1 = (EditText) findViewById(R.id.txtSignupPassword1);
		txtSignupPassword2 = (EditText) findViewById(R.id.txtSignupPassword2);

		// Mode 0 is MODE_PRIVATE; "PREFS" is the same store that the api_key, uid and signup_*
		// entries use.
		sharedPref = getSharedPreferences("PREFS", 0);

	}
    /**
     * NOCHECK=true is passed to InitialActivity. FLAG_ACTIVITY_CLEAR_TOP removes any activities
     * above an existing InitialActivity before this one finishes.
     */
    public void doCancel() {
        Intent i = new Intent(getApplicationContext(), InitialActivity.class);
        i.putExtra("NOCHECK", true);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }


    public void btnSignup_click(View v)
	{
		String EMAIL_PATTERN =
				"^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$";

		Pattern pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);

		Matcher matcher = pattern.matcher(txtSignupUsername.getText().toString());
		if(!matcher.find())
		{
			Toast.makeText(getApplicationContext(), R.string.signup_invalid_email, Toast.LENGTH_LONG).show();
			return;
		}
		if(txtSignupUsername.getText().toString().equals("") || txtSignupPassword1.getText().toString().equals(""))
		{
			Toast.makeText(getApplicationContext(), R.string.signup_username_password_required, Toast.LENGTH_LONG).show();
			return;
		}
		if(!txtSignupPassword1.getText().toString().equals(txtSignupPassword2.getText().toString()))
		{
			Toast.makeText(getApplicationContext(), R.string.signup_passwords_must_match, Toast.LENGTH_LONG).show();
			return;
		}
		// Alpha 50 out of 255 dims the button, and disabling it blocks a second submission until a
		// callback restores alpha 255.
		btnSignup.getBackground().setAlpha(50);
		btnSignup.setTextColor(btnSignup.getTextColors().withAlpha(50));
		btnSignup.setEnabled(false);


		SharedPreferences.Editor ed = sharedPref.edit();
		// Any stored api_key is cleared before the request is sent, whatever the result turns out
		// to be.
		ed.remove("api_key");
		ed.apply();
		JSONObject vals = new JSONObject();
		final String finalPassword = txtSignupPassword1.getText().toString();
		try {
			vals.put("email", txtSignupUsername.getText().toString());
			// The same password is sent as both "token" and "token2"; the request body uses the
			// stored "uid", or "" if none is stored.
			vals.put("token", finalPassword);
			vals.put("token2", finalPassword);
			vals.put("funnel", "android");
			vals.put("android_uuid", sharedPref.getString("uid", ""));
		} catch (JSONException e) {
		}
		AndroidNetworking.post("https://api.account-service.example/api/account/register")
				.addJSONObjectBody(vals)
				.build()
				.getAsJSONObject(new JSONObjectRequestListener() {
					@Override
					public void onResponse(JSONObject response) {

						try {
							//API returned successfully; check to see status.
							if (response.getString("result").equals("fail")) {
								try {
									//Some API failure; see if a reason is present and display that
									Toast.makeText(getApplicationContext(), response.getString("reason"), Toast.LENGTH_LONG).show();

								} catch (JSONException ex) {
									//something went really wrong on the server end.
									Toast.makeText(getApplicationContext(), "Could not complete.  Try again later", Toast.LENGTH_LONG).show();
								}
							}
							else if (response.getString("result").equals("success")) {
								//Signup completed successfully.  Switch to logging in and use credentials for auto-login.
								String userid = response.getJSONObject("data").getString("userid");
								// The user id and e-mail are stored, and "signup_auto_password" is
								// removed; the password itself goes only into the intent extras in
								// switchToLogin.
								SharedPreferences.Editor editor = sharedPref.edit();
								editor.putString("signup_userid", userid);
								editor.putString("signup_auto_user", txtSignupUsername.getText().toString());
								editor.remove("signup_auto_password");
								editor.apply();
								switchToLogin();
							}
						} catch (JSONException e) {
							Toast.makeText(getApplicationContext(), "Could not complete.  Try again later", Toast.LENGTH_LONG).show();
						}
						// Runs after every outcome of the response, including success, so the
						// button is always restored.
						btnSignup.getBackground().setAlpha(255);
						btnSignup.setTextColor(btnSignup.getTextColors().withAlpha(255));
						btnSignup.setEnabled(true);

					}

					@Override
					public void onError(ANError anError) {
						// The error body is parsed as JSON only when present. If it is not JSON or
						// has no "reason", the generic message is shown.
						JSONObject errorObj = null;
						try {
							if (null != anError.getErrorBody())
								errorObj = new JSONObject(anError.getErrorBody());
						} catch (JSONException e) {
							errorObj = null;
						}
						// Catching Exception covers getString throwing when the error JSON has no
						// "reason" key, so the generic message is shown then as well.
						try {
							if (errorObj != null)
								Toast.makeText(getApplicationContext(), errorObj.getString("reason"), Toast.LENGTH_LONG).show();
							else
								Toast.makeText(getApplicationContext(), "Could not complete.  Try again later", Toast.LENGTH_LONG).show();
						} catch (Exception ex) {

							Toast.makeText(getApplicationContext(), "Could not complete.  Try again later", Toast.LENGTH_LONG).show();
						}

						btnSignup.getBackground().setAlpha(255);
						btnSignup.setTextColor(btnSignup.getTextColors().withAlpha(255));
						btnSignup.setEnabled(true);
					}
				});

	}
	/**
	 * The username is read back from the preference just written in onResponse, and the password
	 * is read from the first password field. CLEAR_TOP clears activities above an existing
	 * LogInActivity before this screen finishes.
	 */
	private void switchToLogin()
	{
		Intent i = new Intent(getApplicationContext(), LogInActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("AUTO_USERNAME", sharedPref.getString("signup_auto_user", ""));
		i.putExtra("AUTO_PASSWORD", txtSignupPassword1.getText().toString());
		startActivity(i);
		finish();
	}

}
