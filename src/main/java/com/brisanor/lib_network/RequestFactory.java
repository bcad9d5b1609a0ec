/*
 * Returns whatever OkHttpRequestManager.getInstance() gives, typed as IRequestManager so callers
 * stay independent of the OkHttp implementation.
 */
package com.brisanor.lib_network;

import com.brisanor.lib_network.interfaces.IRequestManager;
import com.brisanor.lib_network.okhttp.OkHttpRequestManager;

public class RequestFactory {

  /**
   * 通过工厂类形式创建请求对象，可通过此方法设置
   * 其他默认请求对象
   */
  public static IRequestManager getRequestManager() {
    return OkHttpRequestManager.getInstance();
  }

}
