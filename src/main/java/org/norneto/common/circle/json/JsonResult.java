package org.norneto.common.circle.json;

/**
 * The server's answer: retCode 0 for success, otherwise retMsg tells why.
 */
public class JsonResult<T> {
    public int retCode;
    public String retMsg;
    public T result;
}
