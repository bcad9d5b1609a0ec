package com.brisanor.lib_network.http;

public abstract class UploadFileListener {

    public abstract void onSuccess(String result);

    /**
     * @param bytesWritten  当前进度
     * @param contentLength 文件总大小
     * @param done          是否完成上传
     */
    public abstract void onRequestProgress(long bytesWritten, long contentLength, boolean done);

    public abstract void onFailure(int errorCode, Throwable e);

    public void onComplete() {
    }
}
