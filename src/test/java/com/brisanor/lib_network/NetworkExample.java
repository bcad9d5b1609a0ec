/*
 * Runs three network calls against a live server one after another, and starts each only after the
 * previous one has ended. A shared finished flag is cleared before each call and set by the
 * callback that ends that call. MainLoop.until polls the flag and also runs the main looper, where
 * the library posts its callbacks.
 */
package com.brisanor.lib_network;

import android.content.Context;

import com.brisanor.lib_network.http.DownloadListener;
import com.brisanor.lib_network.http.HttpUtils;
import com.brisanor.lib_network.http.RequestParams;
import com.brisanor.lib_network.http.UploadFileListener;
import com.brisanor.lib_network.interfaces.IRequestCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The library's example, with Robolectric as its host app; not part of the default test run (see README):
 * a REST post, an upload of a file and its download back into a new file, each callback printed as it comes.
 * -Dexample.url is the server's base URL, -Dexample.file the file to upload.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkExample {
    /**
     * This flag is written by the callbacks and read by the waiting lambdas. It must be reset
     * before each step, or the next wait would return at once.
     */
    private boolean finished;

    @Test
    public void run() throws Exception {
        // Both properties are read without checks; if example.file is missing, new File throws
        // NullPointerException.
        String baseUrl = System.getProperty("example.url");
        File file = new File(System.getProperty("example.file"));
        Context context = RuntimeEnvironment.getApplication();

        finished = false;
        // The JSON goes through whatever manager RequestFactory supplies. Either callback ends
        // this step, so a failed post still lets the upload run.
        RequestFactory.getRequestManager().post(baseUrl + "/api/greeting", "{\"hello\":\"world\"}", new IRequestCallback() {
            @Override
            public void onSuccess(String json) {
                System.out.println("post reply: " + json);
                finished = true;
            }

            @Override
            public void onFailure(Throwable error) {
                System.out.println("post failed: " + error);
                finished = true;
            }
        });
        MainLoop.until(() -> finished);

        finished = false;
        // The file and the text field go into the same params, so the upload carries a file part
        // next to a plain field.
        RequestParams params = new RequestParams();
        params.put("file", file);
        params.put("note", "sent by NetworkExample");
        HttpUtils.uploadFile(context, baseUrl + "/upload", params, new UploadFileListener() {
            @Override
            public void onSuccess(String reply) {
                System.out.println("upload reply: " + reply);
            }

            @Override
            public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
                System.out.println("upload progress: " + bytesWritten + "/" + contentLength + (done ? " done" : ""));
            }

            @Override
            public void onFailure(int errorCode, Throwable e) {
                System.out.println("upload failed: " + errorCode + " " + e);
            }

            @Override
            public void onComplete() {
                // Only onComplete ends this step. UploadTest shows that it follows both success
                // and failure.
                finished = true;
            }
        });
        MainLoop.until(() -> finished);

        finished = false;
        // The copy goes into a fresh temp directory under the original name, so the download never
        // overwrites the uploaded file.
        File copy = new File(Files.createTempDirectory("example").toFile(), file.getName());
        HttpUtils.downloadFile(baseUrl + "/files/" + file.getName(), copy, new DownloadListener() {
            @Override
            public void onStartDownload(long totalSize, boolean supportBreakPoint) {
                System.out.println("download started: " + totalSize + " bytes, resumable " + supportBreakPoint);
            }

            @Override
            public void onProgress(long hasRead, long allSize, float speed, boolean isDone) {
                System.out.println("download progress: " + hasRead + "/" + allSize + " at " + speed + " byte/s");
                // Progress fires many times, and only the call with isDone true ends the step.
                if (isDone) {
                    System.out.println("downloaded into " + copy);
                    finished = true;
                }
            }

            @Override
            public void onDownloadFail(int code, Throwable e) {
                System.out.println("download failed: " + code + " " + e);
                // A download failure, a file that cannot be created, or a cancel also ends the
                // step.
                finished = true;
            }

            @Override
            public void noEnoughMemoryAvailable(long size) {
            }

            @Override
            public void onFileWriteFail(Throwable e) {
                System.out.println("file write failed: " + e);
            }

            @Override
            public void onMakeFileFail(Throwable e) {
                System.out.println("file creation failed: " + e);
                finished = true;
            }

            @Override
            public void onDownloadCancel() {
                finished = true;
            }
        });
        MainLoop.until(() -> finished);
    }
}
