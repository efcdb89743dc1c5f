/*
 * Uploads an image to Imgur through a Retrofit RestAdapter and reports the outcome to the caller's
 * Callback. Execute first checks the network, then builds an adapter whose endpoint comes from
 * preferences. It creates the ImgurAPI client and posts the file along with the auth value and the
 * upload's fields. The context is held only weakly, so the uploader does not keep it alive.
 */
package com.velvelor.breezeptt.imgur;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;

import java.lang.ref.WeakReference;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class ImgurUploader {
	public final static String TAG = "e";
	
    private WeakReference<Context> mContext;

	public ImgurUploader(Context context){
        mContext = new WeakReference<Context>(context);
    }
    
	/**
	 * The endpoint is the preference settings_imgurEndpoint, by default R.string.imgur_endpoint
	 * (https://api.imgur.com).
	 */
	private RestAdapter buildRestAdapter(){
		// The context must still be alive at this point. The endpoint is read fresh for each
		// upload, so a changed preference applies to the next call.
		Context context = mContext.get();
		return new RestAdapter.Builder()
			.setEndpoint(PreferenceManager.getDefaultSharedPreferences(context)
					.getString("settings_imgurEndpoint", context.getString(R.string.imgur_endpoint)))
			.build();
	}
	
	public void Execute(ImgurUpload upload, final Callback<ImgurResponse> listener){
        if (!AnsiTextUtils.isNetworkAvailable(mContext.get())) {
            // With no network the listener gets failure(null) straight away, so listeners must
            // accept a null error.
            if (listener != null)
                listener.failure(null);
            return;
        }
		buildRestAdapter()
		.create(ImgurAPI.class)
		.postImage(
			ImgurConfig.getClientAuth(),		
			upload.title,
			upload.description,
			upload.albumId,
			null,
			new TypedFile("image/*", upload.image),
			new Callback<ImgurResponse>(){

				@Override
				public void failure(RetrofitError error) {
					// Both callbacks forward only when a listener was given, so a null listener
					// leaves the upload with no one to notify.
					if (listener != null)
						listener.failure(error);
				}

				@Override
				public void success(ImgurResponse response,
						Response response2) {
					if (listener != null)
						listener.success(response, response2);
				}					
		});
	}
	

}
