/*
 * Shows a list of signatures with preview images in a dialog that cannot be cancelled, and returns
 * the user's choice as a string to a SignatureSelectListener. The list comes from the "signatures"
 * argument and is shown by the inner adapter, whose view holders send the tapped item's id and
 * close the dialog. The two dialog buttons send the fixed strings "x" (labelled random pick) and
 * "0" (labelled no signature). setListener must be called before any choice is made, because every
 * path calls the listener without a null check.
 */
package com.velvelor.breezeptt.Edit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvelor.breezeptt.R;

import java.util.ArrayList;

public class SignaturePickerDialog extends DialogFragment {

    public interface SignatureSelectListener {
        void onSignatureSelected(String selection);
    }

    SignatureSelectListener listener;
    /**
     * Replaced in onCreateDialog by the list from the arguments; the adapter reads this field on
     * each bind, so it sees the new list.
     */
    ArrayList<SignatureItem> signatures = new ArrayList<>();
    SignatureAdapter adapter = new SignatureAdapter();
    public SignaturePickerDialog() {

    }

    public void setListener(SignatureSelectListener listener) {
        this.listener = listener;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Requires arguments that hold a "signatures" list of SignatureItem.
        signatures = args.getParcelableArrayList("signatures");

        LinearLayout dialogView = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.signature_picker, null, false);
        RecyclerView recyclerView = (RecyclerView)dialogView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setTitle("請選擇簽名檔")
                .setView(dialogView)
                .setPositiveButton("隨機挑選", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onSignatureSelected("x");
            }
        }).setNegativeButton("不使用簽名檔", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onSignatureSelected("0");
            }
        }).setCancelable(false);
        // Cancelling is turned off on the fragment as well as the builder, so Back and touches
        // outside the dialog do not close it and a choice must be made.
        setCancelable(false);
        return builder.create();
    }

    public class SignatureAdapter extends RecyclerView.Adapter<SignatureViewHolder> {
        @Override
        public void onBindViewHolder(SignatureViewHolder holder, int position) {
            holder.bind(signatures.get(position));
        }

        @Override
        public int getItemCount() {
            return signatures.size();
        }

        @Override
        public SignatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Items are inflated with no parent, so their root layout parameters from the XML are
            // not applied.
            return new SignatureViewHolder(SignaturePickerDialog.this.getActivity().getLayoutInflater().inflate(R.layout.signature_item, null));
        }
    }
    public class SignatureViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView idText;
        public SignatureViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView)itemView.findViewById(R.id.imgSignature);
            idText = (TextView)itemView.findViewById(R.id.txtID);
        }

        public void bind(SignatureItem item) {
            // The row label is "簽名檔:" followed by the id, for example "簽名檔:2"; the label field of
            // the item is not shown.
            idText.setText("簽名檔:" + item.signatureId);
            imageView.setImageBitmap(item.preview);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives the id as a string, for example "2", and the dialog is
                    // then dismissed, because tapping a row does not close the dialog the way the
                    // AlertDialog buttons do.
                    listener.onSignatureSelected(String.valueOf(item.signatureId));
                    SignaturePickerDialog.this.dismiss();
                }
            });
        }
    }
}
