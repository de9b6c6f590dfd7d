package com.tencent.mm.opensdk.modelbase;

/**
 * 请求基类。
 */
public abstract class BaseReq {

    /** 请求类型 */
    public abstract int getType();
}
