/*
 * Downloads each user's avatar bytes from a ParseFile and saves them onto that user's stored
 * record through the data helper. It handles one entry at a time, with a short pause after each. A
 * single shared instance keeps the completion listener set by execute, and onPostWork calls it
 * once the work ends.
 */
package com.zendenix.jink.components;

import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.model.dao.UserTable;
import com.zendenix.jink.utils.Utils;
import com.parse.ParseException;
import com.parse.ParseFile;

import java.util.List;
import java.util.Map;

public class AvatarDownloader extends Worker<ParseFile> {
    /**
     * Created lazily by getInstance, so every caller shares one listener slot, and a later execute
     * call replaces the listener passed to an earlier one.
     */
    private static AvatarDownloader instance;
    private OnCompleteListener mListener;

    private AvatarDownloader() { }

    public static AvatarDownloader getInstance() {
        if (instance == null) {
            instance = new AvatarDownloader();
        }
        return instance;
    }

    @Override
    protected boolean workInBackground(List<Map.Entry<String, ParseFile>> data) {
        DataHelper helper = Utils.getDataHelper();
        for (Map.Entry<String, ParseFile> item :data) {
            String userId = item.getKey();
            ParseFile file = item.getValue();
            try {
                // A failure here or in the steps below skips only this entry, and the loop moves
                // on to the next one; an interrupt ends the loop.
                byte[] avatar = file.getData();
                UserTable userTable = helper.getUserById(userId);
                userTable.setAvatar(avatar);
                helper.createOrUpdateUser(userTable);
                // Pauses 150 ms after each saved avatar. If the thread is interrupted during this
                // sleep, its interrupt flag is restored and the loop ends, so later entries are
                // not saved.
                Thread.sleep(150);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (NullPointerException e) { } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Returns false no matter how many entries were saved.
        return false;
    }

    @Override
    protected void onPostWork(boolean onCancel) {
        if (mListener != null) {
            mListener.onComplete();
        }
    }

    /**
     * Stores the listener before the work starts, so onPostWork can find it.
     */
    public void execute(OnCompleteListener listener) {
        mListener = listener;
        super.execute();
    }

    public static interface OnCompleteListener {
        void onComplete();
    }
}
