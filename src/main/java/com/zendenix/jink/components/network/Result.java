package com.zendenix.jink.components.network;

/**
 * Http 處理過不同的結果的資料
 * @param <T>
 */
public class Result<T> {

    private T mResult;
    /**
     * Stays empty unless the two-argument constructor is used. OkhttpBase puts a failed response's
     * body text here.
     */
    private String mMessage = "";

    public Result(T result){
        mResult = result;
    }

    public Result(T result,String message){
        mResult = result;
        mMessage = message;
    }


    /**
     * Get result,after http request.
     * @return result
     */
    public T getResult() {
        return mResult;
    }

    /**
     * There are not Exception must throw,like Internal Server Error
     */

    public String getMessage(){
        return mMessage;
    }

}
