/*
 * Shows a card for a pending invite that is expiring, with an avatar, the sender's name, a status
 * line and two action buttons whose taps go to host-set listeners. Two theme methods relabel the
 * buttons and the status line for either a global-event screen or an event-list screen. A search
 * tap looks up a contact name for the stored phone number, first as given and then by its national
 * number, and runs a fade chain: the name fades out, the contact name or a not-found text fades in
 * and stays for 2500 ms, and then the server name fades back in with the search button.
 * setInviteCardData supplies the phone number and server name that the search uses.
 */
package com.zendenix.jink.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zendenix.jink.R;
import com.zendenix.jink.components.OnSingleClickListener;
import com.zendenix.jink.manager.DataHelper;
import com.zendenix.jink.utils.Utils;

public class PendingExpireCardView extends RelativeLayout {
    /**
     * Pixels added to every side of the search button's hit rectangle; a 40x40 button becomes
     * 104x104 to the touch.
     */
    private static final int SEARCH_TOUCH_AREA_INCREASE = 32;
    private static final long FADE_ANIMATION_DURATION = 300L;
    /**
     * Milliseconds the looked-up name is held on screen before it fades back to the server name.
     */
    private static final long CONTACT_DISPLAY_DURATION = 2500L;
    private ImageView mUserAvatarImageView;
    private TextView mUserNameTextView;
    private TextView mStatusTextView;
    private Button mDeclineButton;
    private Button mAcceptButton;

    private Button mSearchButton;
    private ProgressBar mProgressBar;

    private String mServerName;
    private String mPhoneNumber;

    /**
     * Remain null until set, and then the matching button tap does nothing.
     */
    public PendingExpireCardView.onDeclineClickListener mOnDeclineClickListener;
    public PendingExpireCardView.onAcceptClickListener mOnAcceptClickListener;

    public PendingExpireCardView(Context context) {
        super(context);
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(R.layout.view_pending_expire_card, this, true);

        mUserAvatarImageView = (ImageView) findViewById(R.id.pending_expire_card_iv_avatar);
        mUserNameTextView = (TextView) findViewById(R.id.pending_expire_card_tv_username);
        mStatusTextView = (TextView) findViewById(R.id.pending_expire_card_tv_status);

        mDeclineButton = (Button) findViewById(R.id.pending_expire_card_btn_decline);
        mDeclineButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (mOnDeclineClickListener != null) {
                    mOnDeclineClickListener.onDeclineClick(view);
                }
            }
        });
        mAcceptButton = (Button) findViewById(R.id.pending_expire_card_btn_accept);
        mAcceptButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (mOnAcceptClickListener != null) {
                    mOnAcceptClickListener.onAcceptClick(view);
                }
            }
        });

        mSearchButton = (Button) findViewById(R.id.pending_expire_card_btn_search_contact);
        mSearchButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The visibility check keeps a search from starting while searchContactName has
                // the button hidden for a running fade chain.
                if (view.getVisibility() == View.VISIBLE) {
                    searchContactName();
                }
            }
        });

        // Enlarge the search button's touch area once the parent is laid out
        final View searchParent = (View) mSearchButton.getParent();
        // Posted so that it runs after layout, when the hit rectangle holds real bounds. It
        // replaces any TouchDelegate the parent already had, since a view keeps only one.
        searchParent.post(new Runnable() {
            @Override
            public void run() {
                Rect delegateArea = new Rect();
                mSearchButton.getHitRect(delegateArea);
                delegateArea.top -= SEARCH_TOUCH_AREA_INCREASE;
                delegateArea.bottom += SEARCH_TOUCH_AREA_INCREASE;
                delegateArea.left -= SEARCH_TOUCH_AREA_INCREASE;
                delegateArea.right += SEARCH_TOUCH_AREA_INCREASE;
                searchParent.setTouchDelegate(new TouchDelegate(delegateArea, mSearchButton));
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.pending_expire_card_progress_search_contact);
    }

    /**
     * The avatar bitmap must not be null, because its height and width size the rounded drawable.
     * The server name is what the search animation reverts to, and the phone number is what it
     * looks up.
     */
    public void setInviteCardData(Bitmap avatarBitmap, String serverName, String phoneNumber) {
        mUserAvatarImageView.setImageDrawable(
                new RoundedAvatarDrawable(
                        avatarBitmap,
                        avatarBitmap.getHeight(),
                        avatarBitmap.getWidth()));

        mServerName = serverName;
        mPhoneNumber = phoneNumber;
        mUserNameTextView.setText(serverName);
    }

    /**
     * Sets the labels and the status text to the global-event set and the status color to
     * text_color.
     */
    public void useGlobalEventTheme() {
        mAcceptButton.setText(R.string.pending_expire_card_btn_yes);
        mDeclineButton.setText(R.string.pending_expire_card_btn_no);
        mStatusTextView.setText(R.string.pending_expire_card_message);
        mStatusTextView.setTextColor(getResources().getColor(R.color.text_color));
    }

    /**
     * Sets the labels and status text to the event-list set, with the status in the
     * event_list_expire color. After any search, the revert sets the status color to text_color
     * whichever theme was applied.
     */
    public void useEventListTheme() {
        mAcceptButton.setText(R.string.pending_expire_card_btn_send_again);
        mDeclineButton.setText(R.string.pending_expire_card_btn_ignore);
        mStatusTextView.setText(R.string.pending_expire_card_expire);
        mStatusTextView.setTextColor(getResources().getColor(R.color.event_list_expire));
    }

    /**
     * Looks up the number as stored. If that finds nothing, it parses the number with an empty
     * region, which succeeds only for international form with a leading plus, and retries with the
     * national number converted to a decimal string. A parse error is printed and leaves the name
     * null, which leads to the not-found text.
     */
    private void searchContactName() {
        mProgressBar.setVisibility(View.VISIBLE);
        mSearchButton.setVisibility(View.INVISIBLE);

        DataHelper dataHelper = Utils.getDataHelper();
        String contactName = dataHelper.getUserContactNameByPhone(mPhoneNumber);

        if (contactName == null) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                Phonenumber.PhoneNumber numberProto = phoneUtil.parse(mPhoneNumber, "");

                contactName = dataHelper.getUserContactNameByPhone(numberProto.getNationalNumber() + "");
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        }

        // Both lookups have finished on this thread before any fade starts.
        displayAnimContactName(contactName);
    }

    /**
     * Runs the progress-bar and name fade-outs in parallel for 300 ms each, and puts the new text
     * in only when the name is fully transparent.
     */
    private void displayAnimContactName(final String contactName) {
        ObjectAnimator progressLoadingBarFade = ObjectAnimator
                .ofFloat(mProgressBar, "alpha", 1f, 0f)
                .setDuration(FADE_ANIMATION_DURATION);
        progressLoadingBarFade.start();

        ObjectAnimator userFade = ObjectAnimator
                .ofFloat(mUserNameTextView, "alpha", 1f, 0f)
                .setDuration(FADE_ANIMATION_DURATION);
        userFade.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The bar's fade has run its 300 ms by now, so switching it to INVISIBLE does not
                // cut it short.
                mProgressBar.setVisibility(View.INVISIBLE);

                if (contactName == null) {
                    mUserNameTextView.setText(getContext().getString(R.string.event_list_not_in_contact));
                    // This recolors the status line, not the name; the revert stage resets it.
                    mStatusTextView.setTextColor(getContext().getResources().getColor(R.color.invite_card_not_found_text));
                } else {
                    mUserNameTextView.setText(contactName);
                }

                ObjectAnimator newUserFadeIn = ObjectAnimator
                        .ofFloat(
                                mUserNameTextView,
                                "alpha",
                                0f,
                                1f)
                        .setDuration(FADE_ANIMATION_DURATION);
                // Chains into the hold-and-revert stage once the new name is fully visible.
                newUserFadeIn.addListener(new PendingExpireCardView.SearchCompleteAnimationListener());
                newUserFadeIn.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        userFade.start();
    }

    public void setOnAcceptClickListener(PendingExpireCardView.onAcceptClickListener listener) {
        mOnAcceptClickListener = listener;
    }

    public void setOnDeclineClickListener(PendingExpireCardView.onDeclineClickListener listener) {
        mOnDeclineClickListener = listener;
    }

    public interface onDeclineClickListener {
        public void onDeclineClick(View view);
    }

    public interface onAcceptClickListener {
        public void onAcceptClick(View view);
    }

    /**
     * Holds the found or not-found text, then swaps the server name back in. The full chain after
     * a tap lasts 300 + 300 + 2500 + 300 + 300 = 3700 ms.
     */
    private class SearchCompleteAnimationListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            ObjectAnimator oldUserFadeOut = ObjectAnimator
                    .ofFloat(
                            mUserNameTextView,
                            "alpha",
                            1f,
                            0f)
                    .setDuration(FADE_ANIMATION_DURATION);
            oldUserFadeOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mUserNameTextView.setText(mServerName);
                    // Applies in both outcomes and replaces the theme's status color, if one was
                    // set.
                    mStatusTextView.setTextColor(getResources().getColor(R.color.text_color));

                    ObjectAnimator.ofFloat(
                            mUserNameTextView,
                            "alpha",
                            0f,
                            1f
                    ).setDuration(FADE_ANIMATION_DURATION).start();

                    ObjectAnimator.ofFloat(
                            mSearchButton,
                            "alpha",
                            0f,
                            1f
                    ).setDuration(FADE_ANIMATION_DURATION).start();

                    // Making the button visible here re-enables searching; its alpha starts from
                    // 0, so it fades in instead of appearing at once.
                    mSearchButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // The start delay is the 2500 ms hold of the looked-up name.
            oldUserFadeOut.setStartDelay(CONTACT_DISPLAY_DURATION);
            oldUserFadeOut.start();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
}
