/*
 * Gives subclasses an okhttp Callback that sorts each request outcome into one OnResultListener
 * call. It also gives them a way to post work to the thread that created the instance. A network
 * failure goes to onTimeout or onError. A successful response is first passed to
 * onResultInBackground on the callback thread, and the value it returns reaches onResult through
 * the Handler. An unsuccessful response has its body read as text and goes to onFailure. Any
 * exception on the response path is printed and reported through onError.
 */
package com.zendenix.jink.components.network;

import android.os.Handler;

import com.zendenix.jink.components.backend.JinkClientException;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

/**
 * <p>定義 okhttp 請求時的公用函數
 * <p>請求後與 UI 互動的 Callback，這邊直接做了簡單的錯誤分流
 * <p>所有 UI Thread 的執行也在這邊
 */
public abstract class OkhttpBase {

    //用這個取得 UI Thread
    private final Handler mHander = new Handler();

    /**
     * 簡單的 Okhttp callback,處理錯誤分流
     * @param onResultListener 結果監聽器
     */
    @SuppressWarnings(value = "unchecked")
    protected Callback getDefaultOkHttpCallback(final OnResultListener onResultListener){

        return new Callback(){

            public void onFailure(Request request, final IOException ioe) {

                if (onResultListener == null) {
                    return;
                }

                try {
                    // A timeout is recognised either by the exception type or by the word
                    // "timeout" in the message. A null message counts as not a timeout instead of
                    // throwing.
                    boolean isTimeout = (ioe.getMessage() == null) ? false : ioe.getMessage().contains("timeout");

                    if (ioe instanceof SocketTimeoutException || isTimeout) {
                        onResultListener.onTimeout(new JinkClientException(ioe.getMessage()));
                    } else {
                        onResultListener.onError(new JinkClientException(ioe.getMessage()));
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }


            public void onResponse(final Response response)throws IOException {

                if(onResultListener == null){
                    // With no listener, nothing will read the body, so it is closed here to
                    // release the connection.
                    response.body().close();
                    return;
                }

                try {

                    if(response.isSuccessful()){

                        // This runs on the worker thread. If it throws, the catch below prints the
                        // error and reports it through onError instead of onResult.
                        final Object result = onResultListener.onResultInBackground(new Result<Response>(response));

                        //Can't update UI in no main thread
                        runOnUIThread(new Runner() {

                            @Override
                            public void tryRun() {
                                onResultListener.onResult(result);
                            }
                        });

                    }else{
                        // string() reads the whole error body before the hop to the UI thread, so
                        // onFailure receives the server's text through Result.getMessage together
                        // with the response.
                        final String message = response.body().string();
                        //Can't update UI in no main thread
                        runOnUIThread(new Runner() {

                            @Override
                            public void tryRun() {
                                onResultListener.onFailure(new Result<Response>(response,message));
                            }
                        });
                    }

                } catch (final Exception e) {
                    e.printStackTrace();
                    // This error is posted through the Handler. The onTimeout and onError calls in
                    // onFailure above run directly on the thread okhttp uses for the callback.
                    runOnUIThread(new Runner() {

                        @Override
                        public void tryRun() {
                            onResultListener.onError(new JinkClientException(e.getMessage()));
                        }
                    });
                }

            }

        };

    }

    /**
     * 要求於 UI Thread 執行任務
     */
    protected void runOnUIThread(Runner runnable){

        // The Handler was built with no Looper argument, so it posts to the Looper of the thread
        // that constructed this object. Create the object on the main thread for these tasks to
        // run on the UI thread.
        mHander.post(runnable);
    }

    /**
     * 用來簡單產生 Okhttp request 要的參數
     */

    public static Params newParams(){
        return new Params();
    }

    /**
     * 主要在 OkhttpBase.getDefaultOkHttpCallback
     * 處理 callback 後的任務
     */
    private abstract class Runner implements Runnable{

        /**
         * run wraps each posted task so that an exception from a listener method is printed
         * instead of escaping into the Handler's message loop.
         */
        public abstract void tryRun();

        @Override
        public final void run() {

            try{

                tryRun();

            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * A plain HashMap of request parameters, usable wherever OkhttpFeeder takes a Map<String,
     * Object>.
     */
    public static class Params extends HashMap<String, Object> {

    }
}
