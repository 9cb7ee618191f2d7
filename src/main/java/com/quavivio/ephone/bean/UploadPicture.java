/*
 * Bean for asking the platform to upload a photo or video, extending General for the result
 * fields. It describes the file through its paths, name, size, bytes uploaded so far and a
 * whole-file check code, along with how and where it was located, its type, text, source and
 * group. It can also list Segments, each marking one part of the file with its own check code.
 */
package com.quavivio.ephone.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 向平台请求图片上传的对象
 */
public class UploadPicture extends General implements Serializable {

    private static final long serialVersionUID = 2376627281888016819L;
    public String uid;
    public String srcMediaFilePath; // 多媒体资源文件路径, 对应所属
    public long captureTime; // 照片或视频拍摄时间
    public String mediaFilePath; // 多媒体资源文件路径, 用于显示以及ftp上传的源文件,
    public String mediaFileName; // 文件名称
    public int uploadedLength; // 文件上传完毕长度
    public int fileSize; // 文件大小
    public int xor; // 整个文件的校验码
    public String mapType;
    public int locateType;
    public double longitude;
    public double latitude;
    public String cis; // 定位基站信息CIS 如： <MCC>,<MNC>,<AREA>,<CID>
    public int photoType; // 照片或视频类型, 0：实时图片或视频, 1：其他
    public String photoText; // 照片或视频文件说明
    public int source; // 来源 0:app 1: 微信 2：微信朋友圈
    public String photoTime;
    public int qid; // 群ID
    public String wbType; // 分享类型
    public int total;

    /**
     * One part of the file: offset and size locate it within the file, and xor holds that part's
     * own check code.
     */
    public static class Segment implements Serializable {

        public int offset;
        public int size;
        public int xor;

        @Override
        public String toString() {
            return "Segment [offset=" + offset + ", size=" + size + ", xor=" + xor + "]";
        }
    }

    public ArrayList<Segment> segmentList;

    @Override
    public String toString() {
        return "UploadPicture [uid=" + uid + ", srcMediaFilePath=" + srcMediaFilePath + ", captureTime=" + captureTime
                + ", mediaFilePath=" + mediaFilePath + ", mediaFileName=" + mediaFileName + ", uploadedLength="
                + uploadedLength + ", fileSize=" + fileSize + ", xor=" + xor + ", mapType=" + mapType + ", locateType="
                + locateType + ", longitude=" + longitude + ", latitude=" + latitude + ", cis=" + cis + ", photoType="
                + photoType + ", photoText=" + photoText + ", source=" + source + ", qid=" + qid + ", wbType=" + wbType
                + "]";
    }
}
