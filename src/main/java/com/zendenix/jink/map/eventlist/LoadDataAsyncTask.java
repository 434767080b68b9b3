/*
 * Builds the event list's cards in the background and returns them to a Callback on the main
 * thread. It reads every meet from DataHelper, skips the ones in a waiting state and pairs each of
 * the others with its user. It then appends the user's own card, sorts the whole list and passes
 * it on with the flag that says whether to dismiss the progress dialog.
 */
package com.zendenix.jink.map.eventlist;

import android.os.AsyncTask;

import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.dao.MeetTable;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class LoadDataAsyncTask extends AsyncTask<Void, Integer, List<CardData>> {

    DataHelper mHelper;
    boolean mShouldDismissDialog;
    LoadDataAsyncTask.Callback mCallback;

    public LoadDataAsyncTask(boolean shouldDismissDialog) {
        // The helper is taken on the thread that builds the task, before doInBackground runs.
        mHelper = Utils.getDataHelper();
        mShouldDismissDialog = shouldDismissDialog;
    }

    public LoadDataAsyncTask(boolean shouldDismissDialog, Callback callback) {
        this(shouldDismissDialog);
        mCallback = callback;
    }

    public void setCallback(Callback mCallback) {
        this.mCallback = mCallback;
    }

    @Override
    protected List<CardData> doInBackground(Void[] params) {
        ArrayList<CardData> cardData = new ArrayList<>();
        // Iterating over a local copy keeps the deletes inside the loop from changing the list
        // being walked.
        List<MeetTable> all = new ArrayList<>();
        all.addAll(mHelper.getAllMeets());
        for (MeetTable table : all) {
            if (!table.getState().isWaiting()) {
                UserTable user = mHelper.getUserByMeetId(table.getObjectId());

                // A meet with no matching user gets no card and is also deleted from storage, so
                // one load can remove data.
                if (user == null) {
                    mHelper.delMeetByObjectId(table.getObjectId());
                    continue;
                }
                cardData.add(new CardData(user, table));
            }
        }
        // The self card is added whatever the meets hold, so the result has at least one entry,
        // and CardData's ordering decides where it lands.
        cardData.add(CardData.newSelfCardData());
        Collections.sort(cardData);
        return cardData;
    }

    @Override
    protected void onPostExecute(List<CardData> cardDatas) {
        super.onPostExecute(cardDatas);

        // With the one-argument constructor the callback stays null until setCallback, and the
        // result is then dropped.
        if (mCallback != null) {
            mCallback.onPostExecuteLoadData(cardDatas, mShouldDismissDialog);
        }
    }

    interface Callback {
        void onPostExecuteLoadData(List<CardData> card, boolean shouldDismissDialog);
    }
}
