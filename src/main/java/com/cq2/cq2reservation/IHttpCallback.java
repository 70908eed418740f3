/*
 * Receives each HttpJson query's outcome: success with its command, or failure.
 */
package com.cq2.cq2reservation;

public interface IHttpCallback {
    public void QueryOK(int command, String message);
    public void QueryFail(String errMsg);
}
