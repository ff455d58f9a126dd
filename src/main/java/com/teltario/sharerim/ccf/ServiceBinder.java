/*
 * Binder returned from BaseCcfService.onBind, holding that service.
 */
package com.teltario.sharerim.ccf;

import android.os.Binder;

public final class ServiceBinder extends Binder
{
  final BaseCcfService service;

  public ServiceBinder(BaseCcfService service)
  {
    this.service = service;
  }
}
