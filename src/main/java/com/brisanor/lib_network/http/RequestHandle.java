package com.brisanor.lib_network.http;

import java.lang.ref.WeakReference;

import okhttp3.Call;

/**
 * Holds the call weakly so the handle does not keep it alive. Once the call is collected, cancel
 * does nothing and both queries return false.
 */
public class RequestHandle {

  private WeakReference<Call> request;

  public RequestHandle(Call call) {
    request = new WeakReference<>(call);
  }

  public void cancel() {
    if (request.get() != null) {
      request.get().cancel();
    }
  }

  public boolean isExecuted() {
    if (request.get() != null) {
      return request.get().isExecuted();
    }
    return false;
  }

  public boolean isCanceled() {
    if (request.get() != null) {
      return request.get().isCanceled();
    }
    return false;
  }
}
