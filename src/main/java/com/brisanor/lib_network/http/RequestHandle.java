/*
 * Wraps an OkHttp call in a weak reference, so the handle never keeps the call alive. Once the
 * call is collected, cancel does nothing and both queries return false.
 */
package com.brisanor.lib_network.http;

import java.lang.ref.WeakReference;

import okhttp3.Call;

public class RequestHandle {

  private WeakReference<Call> request;

  public RequestHandle(Call call) {
    request = new WeakReference<>(call);
  }

  public void cancel() {
    Call call = request.get();
    if (call != null) {
      call.cancel();
    }
  }

  public boolean isExecuted() {
    Call call = request.get();
    if (call != null) {
      return call.isExecuted();
    }
    return false;
  }

  public boolean isCanceled() {
    Call call = request.get();
    if (call != null) {
      return call.isCanceled();
    }
    return false;
  }
}
