package com.velvelor.breezeptt.imgur;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Imgur's v3 image upload (Retrofit 1). The image is the request body; the other values go in
 * the query. A null value leaves its query parameter out.
 */
public interface ImgurAPI {
    @POST("/3/image")
    void postImage(
            @Header("Authorization") String auth,
            @Query("title") String title,
            @Query("description") String description,
            @Query("album") String albumId,
            @Query("account_url") String username,
            @Body TypedFile file,
            Callback<ImgurResponse> cb
    );
}
