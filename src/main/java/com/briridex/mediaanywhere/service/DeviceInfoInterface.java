package com.briridex.mediaanywhere.service;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * UPnP 设备信息接口
 */
public interface DeviceInfoInterface {

    /**
     * 获取设备名称
     */
    public String GetDeviceName();

    /**
     * 获取设备图标
     */
    public Drawable GetDeviceIcon(Context context);
}
