/*
 * Carries one signature's numeric id, label and preview image through a Parcel, so a list of them
 * can travel in a Bundle to SignaturePickerDialog.
 */
package com.velvelor.breezeptt.Edit;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class SignatureItem implements Parcelable {
    public int signatureId;
    public String label;
    public Bitmap preview;

    public static final Creator<SignatureItem> CREATOR = new Creator<SignatureItem>() {
        @Override
        public SignatureItem createFromParcel(Parcel in) {
            return new SignatureItem(in);
        }

        @Override
        public SignatureItem[] newArray(int size) {
            return new SignatureItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in the same order (id, label, preview) that the Parcel constructor reads
     * them; changing one order without the other breaks reading.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(signatureId);
        dest.writeString(label);
        dest.writeParcelable(preview, flags);
    }

    protected SignatureItem(Parcel in) {
        signatureId = in.readInt();
        label = in.readString();

        // The Bitmap class loader is used so readParcelable can rebuild the preview, which may be
        // null.
        ClassLoader cl = Bitmap.class.getClassLoader();
        preview = in.readParcelable(cl);
    }

    /**
     * Leaves every field at its default, so the caller assigns them directly.
     */
    public SignatureItem() {}
}
