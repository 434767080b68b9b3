/*
 * Parses a backend JSON array of comments with Gson, logs it, and forwards the first comment
 * marked current to the data helper as a built event comment. Non-current comments before it are
 * skipped and everything after it is ignored. If no comment is current, nothing is sent.
 */
package com.zendenix.jink.map.runnable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zendenix.jink.model.gson.GsonComment;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.utils.builder.EventCommentBuilder;

import java.util.ArrayList;

public class ParseCommentRunnable implements Runnable {
    //Storing the original data from backend
    private String mDataString;

    public ParseCommentRunnable(String data) {
        this.mDataString = data;
    }

    @Override
    public void run() {

        ArrayList<GsonComment> commentList = new Gson().fromJson(mDataString, new TypeToken<ArrayList<GsonComment>>() {
        }.getType());

        Utils.printLog("Comment", commentList.toString());

        // send the first current comment
        for (GsonComment comment : commentList) {
            if (comment.isCurrent()) {
                Utils.getDataHelper().firebaseAddEventComment(new EventCommentBuilder().setId(comment.getId()).setEventId(comment.getEventId()).
                        setContent(comment.getContent()).setTimeStamp(comment.getTimestamp()).setSender(comment.getUserId()).build());
                break;
            }
        }
    }
}
