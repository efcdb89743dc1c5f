/*
 * Carries one upload: the image file plus the title, description and album id that ImgurUploader
 * sends with it.
 */
package com.velvelor.breezeptt.imgur;

import java.io.File;

public class ImgurUpload {
	public File image;
	public String title;
	public String description;
	public String albumId;
}
