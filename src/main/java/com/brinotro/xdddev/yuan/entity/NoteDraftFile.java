package com.brinotro.xdddev.yuan.entity;

/**
 * 草稿动态的一个待传附件，记下上传结果，以便中断后续传。
 */
public class NoteDraftFile extends AbstractUserSpecEntity {

    public String noteId;
    /** 97 语音，105 图片，118 视频 */
    public int fileType;
    /** 在附件中的序号，从 0 开始 */
    public int fileIndex;
    public String filePath;
    /** 语音的秒数 */
    public int len;
    public int picWidth;
    public int picHeight;
    /** 上传后服务器返回的文件信息（JSON），未传完为 null */
    public String upResult;
}
