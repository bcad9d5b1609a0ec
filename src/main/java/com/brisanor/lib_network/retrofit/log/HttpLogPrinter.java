package com.brisanor.lib_network.retrofit.log;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;

/**
 * @desc log输出接口，可以使用该接口自定义log的打印
 */
public interface HttpLogPrinter {

    /**
     * 输出请求内容
     *
     * @param request     Request对象
     * @param bodyContent String类型的Request对象中Body的内容
     */
    void printJsonRequest(Request request, String bodyContent);

    /**
     * 输出请求主体中附带文件的请求
     *
     * @param request Request对象
     */
    void printFileRequest(Request request);

    /**
     * 输出响应内容
     *
     * @param tookMs      当前请求的用时（毫秒）
     * @param isSuccessful 当前请求是否成功的标志
     * @param code        Response的code
     * @param message     Response Message
     * @param contentType MediaType类型的ContentType
     * @param content     String类型的响应结果的内容
     * @param segmentList Response 访问的 path 部分
     * @param header      响应Header字符串
     * @param tag         请求的tag
     */
    void printJsonResponse(long tookMs, boolean isSuccessful, int code, String message, MediaType contentType, String content, List<String> segmentList, String header, String tag);

    /**
     * 输出主体中包含文件下载的响应结果
     *
     * @param tookMs      当前请求的用时（毫秒）
     * @param isSuccessful 当前请求是否成功的标志
     * @param code        Response的code
     * @param message     Response Message
     * @param segmentList Response 访问的 path 部分
     * @param header      响应Header字符串
     * @param tag         请求的tag
     */
    void printFileResponse(long tookMs, boolean isSuccessful, int code, String message, List<String> segmentList, String header, String tag);

    /**
     * 结果发生异常的时候输出日志
     *
     * @param e 请求发生的异常
     */
    default void printException(Exception e) {
    }
}
