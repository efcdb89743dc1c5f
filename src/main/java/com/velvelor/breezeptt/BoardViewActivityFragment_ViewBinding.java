/*
 * Binds the views of a BoardViewActivityFragment in the ButterKnife style. The constructor
 * resolves each required view in the given root by id and assigns it to the matching fragment
 * field, and unbind sets those fields back to null. The constructor must run after the fragment's
 * layout is inflated, and one unbind undoes one binding.
 */
package com.velvelor.breezeptt;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class BoardViewActivityFragment_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind, so a null target marks this binder as already unbound.
     */
    private BoardViewActivityFragment target;

    /**
     * Twenty views are bound here, and unbind nulls the same twenty fields. Both lists must change
     * together when a view is added or removed.
     */
    public BoardViewActivityFragment_ViewBinding(BoardViewActivityFragment fragment, View view) {
        this.target = fragment;
        // findRequiredViewAsType throws with a message naming the field when the id is missing
        // from the view or the view has another type, so a layout mismatch shows up at bind time.
        fragment.bottomSheet = Utils.findRequiredViewAsType(view, R.id.bottom_sheet, "field 'bottomSheet'", NestedScrollView.class);
        fragment.mFAB = Utils.findRequiredViewAsType(view, R.id.fab, "field 'mFAB'", FloatingActionButton.class);
        fragment.txtSearchCriteria = Utils.findRequiredViewAsType(view, R.id.txtSearchCriteria, "field 'txtSearchCriteria'", TextView.class);
        fragment.btnSearchTitle = Utils.findRequiredViewAsType(view, R.id.btnSearchTitle, "field 'btnSearchTitle'", Button.class);
        fragment.btnSearchPush = Utils.findRequiredViewAsType(view, R.id.btnSearchPush, "field 'btnSearchPush'", Button.class);
        fragment.chipPush10 = Utils.findRequiredViewAsType(view, R.id.chip_10, "field 'chipPush10'", Chip.class);
        fragment.chipPush30 = Utils.findRequiredViewAsType(view, R.id.chip_30, "field 'chipPush30'", Chip.class);
        fragment.chipPush50 = Utils.findRequiredViewAsType(view, R.id.chip_50, "field 'chipPush50'", Chip.class);
        fragment.chipPush100 = Utils.findRequiredViewAsType(view, R.id.chip_100, "field 'chipPush100'", Chip.class);
        fragment.searchICon = Utils.findRequiredViewAsType(view, R.id.searchIcon, "field 'searchICon'", ImageView.class);
        fragment.btnSearchAuthor = Utils.findRequiredViewAsType(view, R.id.btnSearchAuthor, "field 'btnSearchAuthor'", Button.class);
        fragment.editSearchValue = Utils.findRequiredViewAsType(view, R.id.editValue, "field 'editSearchValue'", EditText.class);
        fragment.btnSearch = Utils.findRequiredViewAsType(view, R.id.btnSearch, "field 'btnSearch'", Button.class);
        fragment.btnClose = Utils.findRequiredViewAsType(view, R.id.imgClose, "field 'btnClose'", ImageView.class);
        fragment.imgNativeMode = Utils.findRequiredViewAsType(view, R.id.imgNativeMode, "field 'imgNativeMode'", ImageView.class);
        fragment.imgNativeModeReverse = Utils.findRequiredViewAsType(view, R.id.imgNativeModeReverse, "field 'imgNativeModeReverse'", ImageView.class);
        // The lookup uses the id as spelled in the layout, revserseBoardSection, while the field
        // is reverseBoardSection.
        fragment.reverseBoardSection = Utils.findRequiredViewAsType(view, R.id.revserseBoardSection, "field 'reverseBoardSection'", ConstraintLayout.class);
        fragment.boardSection = Utils.findRequiredViewAsType(view, R.id.boardSection, "field 'boardSection'", ConstraintLayout.class);
        fragment.txtBoardDesc = Utils.findRequiredViewAsType(view, R.id.txtBoardDesc, "field 'txtBoardDesc'", TextView.class);
        fragment.txtBoardDescReverse = Utils.findRequiredViewAsType(view, R.id.txtBoardDescReverse, "field 'txtBoardDescReverse'", TextView.class);
    }

    /**
     * Clears the bound fields so the fragment releases its view references after unbind.
     */
    public void unbind() {
        BoardViewActivityFragment fragment = this.target;
        // A second call finds the target already null and returns without touching the fragment.
        if (fragment == null) {
            return;
        }
        // The target is cleared before the fields, so the binder stops referencing the fragment.
        this.target = null;
        fragment.bottomSheet = null;
        fragment.mFAB = null;
        fragment.txtSearchCriteria = null;
        fragment.btnSearchTitle = null;
        fragment.btnSearchPush = null;
        fragment.chipPush10 = null;
        fragment.chipPush30 = null;
        fragment.chipPush50 = null;
        fragment.chipPush100 = null;
        fragment.searchICon = null;
        fragment.btnSearchAuthor = null;
        fragment.editSearchValue = null;
        fragment.btnSearch = null;
        fragment.btnClose = null;
        fragment.imgNativeMode = null;
        fragment.imgNativeModeReverse = null;
        fragment.reverseBoardSection = null;
        fragment.boardSection = null;
        fragment.txtBoardDesc = null;
        fragment.txtBoardDescReverse = null;
    }
}
