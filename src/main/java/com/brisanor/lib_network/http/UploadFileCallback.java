/*
 * Retrofit callback that converts a raw ResponseBody into the subclass's type argument T, using a
 * converter looked up from a Retrofit instance, then reports through onSuccess, onFailure and
 * onComplete. setRetofit must run, either through the constructor or directly, before the response
 * arrives; otherwise data is delivered as null.
 */
package com.brisanor.lib_network.http;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

public abstract class UploadFileCallback<T> implements Callback<ResponseBody> {
    private Retrofit retrofit;
    private Converter<ResponseBody, T> responseBodyConverter;

    public UploadFileCallback() {
    }

    public UploadFileCallback(Retrofit retrofit) {
        setRetofit(retrofit);
    }

    public void setRetofit(Retrofit retrofit) {
        this.retrofit = retrofit;
        // Requires the runtime class's direct superclass to be a parameterized UploadFileCallback,
        // as with an anonymous new UploadFileCallback<Foo>(){}; otherwise this cast throws
        // ClassCastException.
        ParameterizedType parameterizedType = (ParameterizedType) getClass().getGenericSuperclass();
        responseBodyConverter = createResponseConverter(parameterizedType.getActualTypeArguments()[0]);
    }

    private Converter<ResponseBody, T> createResponseConverter(Type genericType) {
        Converter<ResponseBody, T> responseBodyTConverter = null;
        // Retrofit throws when no converter fits T. The failure is swallowed and null is returned,
        // so responses then reach onSuccess with null data.
        try {
            responseBodyTConverter = retrofit.responseBodyConverter(genericType, new Annotation[0]);
        } catch (RuntimeException ignore) {
        }
        return responseBodyTConverter;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.isSuccessful()) {
            if (responseBodyConverter != null) {
                try {
                    T data = responseBodyConverter.convert(response.body());
                    onSuccess(call, data);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The default onFailure calls onComplete, so the return prevents a second
                    // onComplete. A subclass that overrides onFailure without calling super gets
                    // no onComplete on failure.
                    onFailure(call, e);
                    return;
                }
                onComplete();
            } else {
                onSuccess(call, null);
                onComplete();
            }
        } else {
            onFailure(call, new Throwable(response.message()));
        }
    }

    public abstract void onSuccess(Call<ResponseBody> call, T data);

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable throwable) {
        onComplete();
    }

    /**
     * @param bytesWritten 当前进度
     * @param contentLength 文件总大小
     * @param done 是否完成上传
     */
    public abstract void onRequestProgress(long bytesWritten, long contentLength, boolean done);

    public void onComplete() {
    }
}
