package com.velvelor.breezeptt.imgur;

/**
 * The JSON Imgur answers an upload with; callers read data.link, the uploaded image's URL.
 */
public class ImgurResponse {
    public Data data;

    public static class Data {
        public String link;
    }
}
