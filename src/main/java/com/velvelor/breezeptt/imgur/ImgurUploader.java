package com.velvelor.breezeptt.imgur;

import android.content.Context;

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

	/**
	 * Only a weak reference to the context is kept, so the uploader does not keep it from being
	 * collected.
	 */
	public ImgurUploader(Context context){
        mContext = new WeakReference<Context>(context);
    }
    
	private RestAdapter buildRestAdapter(){
		return new RestAdapter.Builder()
			.setEndpoint("https://api.imgur.com")
			.build();
	}
	
	/**
	 * With no network, listener.failure runs at once with a null error and no request is made, so
	 * listeners must accept a null RetrofitError.
	 */
	public void Execute(ImgurUpload upload, final Callback<ImgurResponse> listener){
        if (!AnsiTextUtils.isNetworkAvailable(mContext.get())) {
            listener.failure(null);
            return;
        }
		// A new RestAdapter and API proxy are built on every call.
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
