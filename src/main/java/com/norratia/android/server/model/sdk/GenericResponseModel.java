/*
 * T is fixed by the TypeToken the caller passes, since erasure hides it at runtime.
 */
package com.norratia.android.server.model.sdk;

/**
 * The envelope of every SDK server answer: {"status":{...},"response":{...}}. response is null
 * when the call failed or carries no payload.
 */
public class GenericResponseModel<T> {
    public StatusModel status;
    public T response;
}
