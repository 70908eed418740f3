package com.cq2.cq2reservation;

public interface IHttpCallback {
    public void QueryOK(int apiType, String data);
    public void QueryFail(String errMsg);
}
