/*
 * Declares the storage operations for picture upload records: add, delete, media path and name
 * update, data update, and query by user id.
 */
package com.quavivio.ephone.db;

import com.quavivio.ephone.bean.UploadPicture;

import java.util.ArrayList;

public interface UploadPictureDatabase {

    public void addUploadPicture(UploadPicture uploadPicture);

    public void deleteUploadPicture(UploadPicture uploadPicture);

    public void updateUploadPictureMediaFile(UploadPicture oldUploadPicture, String newMediaFilePath, String newMediaFileName);

    public void updateUploadPictureData(UploadPicture uploadPicture);

    public ArrayList<UploadPicture> queryUploadPictures(String userID);

}
