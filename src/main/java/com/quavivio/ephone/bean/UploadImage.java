/*
 * Parcelable description of one food photo upload: the file paths, capture time, size and
 * position, upload progress fields, and the restaurant and dish details used when the upload also
 * creates a food record. writeToParcel writes the fields in a fixed order and the private Parcel
 * constructor reads them back in that same order, so the two must always change together. Android
 * rebuilds instances through CREATOR, while the public constructor leaves every field at its
 * default.
 */
package com.quavivio.ephone.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 美食图片上传对象
 */
public class UploadImage implements Parcelable {

    public int imageType; // 图片类型，是原图还是预览图
    public String srcMediaFilePath; // 多媒体资源文件路径, 对应所属需要上传的图片, 界面上传回调使用唯一识别, 不需要打包进Json即可支持多图片上传
    public long captureTime; // 照片拍摄时间
    public String mediaFilePath; // 多媒体资源文件路径, 用于显示以及ftp上传的源文件, 预览图时为服务器返回文件key
    public int fileSize; // 文件大小
    public double longitude; // 经度
    public double latitude; // 纬度
    public String uid;
    public int isEnd;
    public long key;
    public int packetNum;
    public int uploadedLength;
    public Date uploadTime;
    public String description;
    public boolean isCreateDelicacy; // 是否创建美食
    public String restaurantName; // 餐馆名称
    public String restaurantAddress; // 餐馆地址
    public double restaurantLng; // 餐馆经度
    public double restaurantLat; // 餐馆纬度
    public String dishName; // 菜名
    public int dishPrice; // 菜的价格
    public int restaurantId; // 餐馆ID

    /**
     * Android looks up this static field to recreate instances; createFromParcel hands the Parcel
     * to the private constructor and newArray only allocates an array of nulls.
     */
    public static final Creator<UploadImage> CREATOR = new Creator<UploadImage>() {
        @Override
        public UploadImage createFromParcel(Parcel source) {
            return new UploadImage(source);
        }

        @Override
        public UploadImage[] newArray(int size) {
            return new UploadImage[size];
        }
    };

    public UploadImage() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding, dropping or
     * reordering a read without the matching write shifts every later field.
     */
    private UploadImage(Parcel in) {
        uid = in.readString();
        imageType = in.readInt();
        isEnd = in.readInt();
        key = in.readLong();
        packetNum = in.readInt();
        srcMediaFilePath = in.readString();
        captureTime = in.readLong();
        mediaFilePath = in.readString();
        uploadedLength = in.readInt();
        fileSize = in.readInt();
        // The date travels as a Serializable object, so a null uploadTime comes back as null.
        uploadTime = (Date) in.readSerializable();
        longitude = in.readDouble();
        latitude = in.readDouble();
        description = in.readString();
        // The boolean is carried as one byte, 1 for true and 0 for false, matching writeToParcel.
        isCreateDelicacy = in.readByte() == 1;
        restaurantName = in.readString();
        restaurantAddress = in.readString();
        restaurantLng = in.readDouble();
        restaurantLat = in.readDouble();
        dishName = in.readString();
        dishPrice = in.readInt();
        restaurantId = in.readInt();
    }

    /**
     * 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them; flags is ignored.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeInt(imageType);
        dest.writeInt(isEnd);
        dest.writeLong(key);
        dest.writeInt(packetNum);
        dest.writeString(srcMediaFilePath);
        dest.writeLong(captureTime);
        dest.writeString(mediaFilePath);
        dest.writeInt(uploadedLength);
        dest.writeInt(fileSize);
        dest.writeSerializable(uploadTime);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeString(description);
        dest.writeByte((byte) (isCreateDelicacy ? 1 : 0));
        dest.writeString(restaurantName);
        dest.writeString(restaurantAddress);
        dest.writeDouble(restaurantLng);
        dest.writeDouble(restaurantLat);
        dest.writeString(dishName);
        dest.writeInt(dishPrice);
        dest.writeInt(restaurantId);
    }

    @Override
    public String toString() {
        return "UploadImage [uid=" + uid + ", imageType=" + imageType + ", isEnd=" + isEnd + ", key=" + key
                + ", packetNum=" + packetNum + ", srcMediaFilePath=" + srcMediaFilePath + ", captureTime=" + captureTime
                + ", mediaFilePath=" + mediaFilePath + ", uploadedLength=" + uploadedLength + ", fileSize=" + fileSize
                + ", longitude=" + longitude + ", latitude=" + latitude + ", uploadTime=" + uploadTime
                + ", description=" + description + ", isCreateDelicacy=" + isCreateDelicacy + ", restaurantName="
                + restaurantName + ", restaurantAddress=" + restaurantAddress + ", restaurantLng=" + restaurantLng
                + ", restaurantLat=" + restaurantLat + ", dishName=" + dishName + ", dishPrice=" + dishPrice + "]";
    }
}
