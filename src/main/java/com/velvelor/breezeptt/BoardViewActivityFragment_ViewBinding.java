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

/**
 * Binds the views of BoardViewActivityFragment by resource id, setting each field once when
 * constructed. Field names and ids must match the fragment's declarations and the layout.
 */
public class BoardViewActivityFragment_ViewBinding implements Unbinder {
    public BoardViewActivityFragment_ViewBinding(BoardViewActivityFragment fragment, View view) {
        fragment.bottomSheet = Utils.b(view, R.id.bottom_sheet, "field 'bottomSheet'", NestedScrollView.class);
        fragment.mFAB = Utils.b(view, R.id.fab, "field 'mFAB'", FloatingActionButton.class);
        fragment.txtSearchCriteria = Utils.b(view, R.id.txtSearchCriteria, "field 'txtSearchCriteria'", TextView.class);
        fragment.btnSearchTitle = Utils.b(view, R.id.btnSearchTitle, "field 'btnSearchTitle'", Button.class);
        fragment.btnSearchPush = Utils.b(view, R.id.btnSearchPush, "field 'btnSearchPush'", Button.class);
        fragment.chipPush10 = Utils.b(view, R.id.chip_10, "field 'chipPush10'", Chip.class);
        fragment.chipPush30 = Utils.b(view, R.id.chip_30, "field 'chipPush30'", Chip.class);
        fragment.chipPush50 = Utils.b(view, R.id.chip_50, "field 'chipPush50'", Chip.class);
        fragment.chipPush100 = Utils.b(view, R.id.chip_100, "field 'chipPush100'", Chip.class);
        fragment.searchICon = Utils.b(view, R.id.searchIcon, "field 'searchICon'", ImageView.class);
        fragment.btnSearchAuthor = Utils.b(view, R.id.btnSearchAuthor, "field 'btnSearchAuthor'", Button.class);
        fragment.editSearchValue = Utils.b(view, R.id.editValue, "field 'editSearchValue'", EditText.class);
        fragment.btnSearch = Utils.b(view, R.id.btnSearch, "field 'btnSearch'", Button.class);
        fragment.btnClose = Utils.b(view, R.id.imgClose, "field 'btnClose'", ImageView.class);
        fragment.imgNativeMode = Utils.b(view, R.id.imgNativeMode, "field 'imgNativeMode'", ImageView.class);
        fragment.imgNativeModeReverse = Utils.b(view, R.id.imgNativeModeReverse, "field 'imgNativeModeReverse'", ImageView.class);
        // The id is spelled revserseBoardSection while the field is reverseBoardSection. A rename
        // must change the layout and this line together.
        fragment.reverseBoardSection = Utils.b(view, R.id.revserseBoardSection, "field 'reverseBoardSection'", ConstraintLayout.class);
        fragment.boardSection = Utils.b(view, R.id.boardSection, "field 'boardSection'", ConstraintLayout.class);
        fragment.txtBoardDesc = Utils.b(view, R.id.txtBoardDesc, "field 'txtBoardDesc'", TextView.class);
        fragment.txtBoardDescReverse = Utils.b(view, R.id.txtBoardDescReverse, "field 'txtBoardDescReverse'", TextView.class);
    }

    /**
     * Fields are not cleared here, so the fragment keeps its view references after unbind.
     */
    public void unbind() {
    }
}
