/*
 * Holds Imgur client constants; getClientAuth combines the client ID into the authorization value
 * that ImgurUploader passes as postImage's first argument.
 */
package com.velvelor.breezeptt.imgur;

public class ImgurConfig {
    public final static String MY_IMGUR_REDIRECT_URL = "http://android";

    public final static String MY_IMGUR_CLIENT_ID = "YOUR_IMGUR_CLIENT_ID";
    public final static String MY_IMGUR_CLIENT_SECRET = "YOUR_IMGUR_CLIENT_SECRET";

    public final static boolean LOGGING = false;

    public static String getClientAuth() {
        // anonymous upload with the project Client ID
        return "Client-ID " + MY_IMGUR_CLIENT_ID;
    }
}
