/*
 * Contract for persisting upload image records: add, delete, a general update plus updates of
 * specific parts or the media file path, and a query by userID and isEnd value returning an array.
 */
package com.quavivio.ephone.db;

import com.quavivio.ephone.bean.UploadImage;

public interface UploadImageDatabase {

	//新增图片
	public void addUploadImage(UploadImage uploadImage);
	//删除图片
	public void deleteUploadImage(UploadImage uploadImage);
	//更新图片
	public void updateUploadImage(UploadImage uploadImage);

	public void updateUploadImageData(UploadImage uploadImage);

	public void updateUploadImageCreateDelicacy(UploadImage uploadImage);

	public void updateUploadImageMediaFilePath(UploadImage uploadImage, String path);
	
	
	public UploadImage[] queryUploadImages(String userID, int isEnd);
}
