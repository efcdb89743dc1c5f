/*
 * Reads the privacy policy URL once from properties/privacy_policy_url in Firebase and passes it
 * to the caller's callback asynchronously.
 */
package com.velvelor.breezeptt.serverside;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class PrivacyPolicyLoader {

    public interface UrlCallback {
        public void onUrlLoaded(String url);
    }

    public static void fetchPrivacyPolicyUrl(final UrlCallback callback) {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
        // A single-value listener delivers one snapshot and then detaches, so later changes to the
        // URL are not reported.
        reference.child("properties").child("privacy_policy_url").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The value is cast to String; when the node is absent, getValue returns null and
                // the callback receives null.
                String url = (String) dataSnapshot.getValue();
                callback.onUrlLoaded(url);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
