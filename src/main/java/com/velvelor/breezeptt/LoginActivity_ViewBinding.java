/*
 * Binds LoginActivity's view fields to views in an inflated layout, in the form ButterKnife uses.
 * The constructor looks up each view by id under source, casts it to the field's type and stores
 * it in the matching field of target. It must run after the layout is inflated and before any of
 * these fields is read. unbind leaves every field assigned.
 */
package com.velvelor.breezeptt;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

public class LoginActivity_ViewBinding implements Unbinder {
  /**
   * Utils.findRequiredViewAsType throws IllegalStateException naming the quoted field when an id
   * is missing under source or the view has a different type. A layout change that drops or
   * retypes any of these ids therefore fails here, at binding time.
   */
  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    target.constraintLayout = Utils.findRequiredViewAsType(source, R.id.constraintLayout, "field 'constraintLayout'", ConstraintLayout.class);
    target.txtAnnoucement = Utils.findRequiredViewAsType(source, R.id.annoucement, "field 'txtAnnoucement'", TextView.class);
    target.txtWelcomeScreen = Utils.findRequiredViewAsType(source, R.id.welcomeScreenText, "field 'txtWelcomeScreen'", TextView.class);
    target.editUserName = Utils.findRequiredViewAsType(source, R.id.editUsername, "field 'editUserName'", EditText.class);
    target.editPassword = Utils.findRequiredViewAsType(source, R.id.editPassword, "field 'editPassword'", EditText.class);
    target.welcomeScreen = Utils.findRequiredViewAsType(source, R.id.welcomeScreen, "field 'welcomeScreen'", ImageView.class);
    target.checkSaveLogin = Utils.findRequiredViewAsType(source, R.id.checkSavePassword, "field 'checkSaveLogin'", CheckBox.class);
    target.spinConnectionType = Utils.findRequiredViewAsType(source, R.id.spinConnectionType, "field 'spinConnectionType'", Spinner.class);
    target.btnLogin = Utils.findRequiredViewAsType(source, R.id.btnLogin, "field 'btnLogin'", Button.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.txtLogining = Utils.findRequiredViewAsType(source, R.id.txtLogining, "field 'txtLogining'", TextView.class);
    target.btnStopAnimation = Utils.findRequiredViewAsType(source, R.id.btnStopAnimation, "field 'btnStopAnimation'", Button.class);
    target.txtSwitchPTT = Utils.findRequiredViewAsType(source, R.id.txtSwitchPTT, "field 'txtSwitchPTT'", TextView.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btnCancel, "field 'btnCancel'", Button.class);
    target.imgNativeMode = Utils.findRequiredViewAsType(source, R.id.imgNativeMode, "field 'imgNativeMode'", ImageView.class);
    target.usernameInputLayout = Utils.findRequiredViewAsType(source, R.id.usernameInputLayout, "field 'usernameInputLayout'", TextInputLayout.class);
    // The field name passworldInputLayout differs from the id passwordInputLayout; the quoted text
    // follows the field name and appears in the error message.
    target.passworldInputLayout = Utils.findRequiredViewAsType(source, R.id.passwordInputLayout, "field 'passworldInputLayout'", TextInputLayout.class);
    target.txtPrivacyPolicy = Utils.findRequiredViewAsType(source, R.id.txtPrivacyPolicy, "field 'txtPrivacyPolicy'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
