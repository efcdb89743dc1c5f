/*
 * Uses ButterKnife to bind twelve views of the article editor's layout to fields of
 * NewEditArticleActivity by resource id. Each lookup goes through Utils.findRequiredViewAsType,
 * which fails at bind time if the view is missing or has a different type. The quoted field names
 * are only used in those failure messages.
 */
package com.velvelor.breezeptt.Edit;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvelor.breezeptt.R;

public class NewEditArticleActivity_ViewBinding implements Unbinder {
  /**
   * The target fields must be visible to this class in the same package, because they are assigned
   * directly.
   */
  public NewEditArticleActivity_ViewBinding(NewEditArticleActivity target, View source) {
    // The layout id txtEditarticle is spelled differently from the field txtEditArticle; the id
    // must match the layout exactly.
    target.txtEditArticle = Utils.findRequiredViewAsType(source, R.id.txtEditarticle, "field 'txtEditArticle'", TextView.class);
    target.edtInputReceiver = Utils.findRequiredViewAsType(source, R.id.edtInputReceiver, "field 'edtInputReceiver'", AutoCompleteTextView.class);
    target.categoryBar = Utils.findRequiredViewAsType(source, R.id.categoryBar, "field 'categoryBar'", LinearLayout.class);
    target.editTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'editTitle'", EditText.class);
    target.editContent = Utils.findRequiredViewAsType(source, R.id.content, "field 'editContent'", EditText.class);
    target.imgInsertImage = Utils.findRequiredViewAsType(source, R.id.imgInsertImage, "field 'imgInsertImage'", ImageView.class);
    target.imgTextColor = Utils.findRequiredViewAsType(source, R.id.imgTextColor, "field 'imgTextColor'", ImageView.class);
    target.imgSend = Utils.findRequiredViewAsType(source, R.id.imgSend, "field 'imgSend'", ImageView.class);
    target.imgPostNote = Utils.findRequiredViewAsType(source, R.id.imgPostNote, "field 'imgPostNote'", ImageView.class);
    target.errorMsg = Utils.findRequiredViewAsType(source, R.id.errorMsg, "field 'errorMsg'", TextView.class);
    target.sectionReceiver = Utils.findRequiredViewAsType(source, R.id.sectionReceiver, "field 'sectionReceiver'", LinearLayout.class);
    target.checkSendToAuthor = Utils.findRequiredViewAsType(source, R.id.checkSendToAuthor, "field 'checkSendToAuthor'", CheckBox.class);
  }

  /**
   * unbind leaves every field pointing at its view.
   */
  @Override
  public void unbind() {
  }
}
