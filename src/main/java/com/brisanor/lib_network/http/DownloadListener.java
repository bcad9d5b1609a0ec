package com.brisanor.lib_network.http;

/**
 * Download callbacks. HttpUtils.downloadFile posts every call through a main-looper Handler, so
 * implementations may update views. Only onStartDownload has a default empty body.
 */
public interface DownloadListener {
    /** 未知是否支持断点下载 */
    int SUPPORT_BREAK_POINT_UNKNOWN = 0;
    /** 支持断点下载 */
    int SUPPORT_BREAK_POINT = 1;
    /** 不支持断点下载 */
    int SUPPORT_BREAK_POINT_NO = 2;

    /**
     * 开始下载
     * @param totalSize       本次响应内容大小，单位byte
     * @param supportBreakPoint 是否支持断点下载
     */
    default void onStartDownload(long totalSize, boolean supportBreakPoint) {}

    /**
     * 下载失败
     * @param code 状态码，如果非网络请求相关异常，code=0
     * @param e Exception
     */
    void onDownloadFail(int code, Throwable e);

    /**
     * 内存分配失败
     * @param size 需要的内存空间，单位byte
     */
    void noEnoughMemoryAvailable(long size);

    /**
     * 下载进度回调
     * @param hasRead  已读取的大小
     * @param allSize  文件总大小
     * @param speed  下载速度 byte/s
     * @param isDone 是否下载完成
     */
    void onProgress(long hasRead, long allSize, float speed, boolean isDone);

    /**
     * 文件写入失败
     */
    void onFileWriteFail(Throwable e);

    /**
     * 创建本地文件失败
     */
    void onMakeFileFail(Throwable e);

    /**
     * 下载取消成功
     */
    void onDownloadCancel();
}
