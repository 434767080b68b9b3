/*
 * Shows an invite card with an avatar, the sender's name, a status line and accept, decline and
 * search buttons, and forwards accept and decline taps to listeners set by the host. A search tap
 * looks up a contact name for the stored phone number, first as given and then by its national
 * number. It then runs a chain of fades: the name fades out, the contact name or a not-found text
 * fades in and stays for 2500 ms, and then the name fades back to the server name while the search
 * button returns. The search relies on the phone number and server name stored by
 * setInviteCardData.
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

public class InviteCardView extends RelativeLayout {

    /**
     * Pixels added to each side of the search button's hit rectangle, so a 48x48 button gets a
     * 112x112 touch area.
     */
    private static final int SEARCH_TOUCH_AREA_INCREASE = 32;
    private static final long FADE_ANIMATION_DURATION = 300L;
    /**
     * Milliseconds the looked-up name stays fully visible, used as the start delay of the fade
     * back to the server name.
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
     * Null until the host sets them, and a tap is ignored while the matching listener is null.
     */
    public onDeclineClickListener mOnDeclineClickListener;
    public onAcceptClickListener mOnAcceptClickListener;

    public InviteCardView(Context context) {
        super(context);
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(R.layout.view_invite_card, this, true);

        mUserAvatarImageView = (ImageView) findViewById(R.id.event_list_respond_avatar_imageview);
        mUserNameTextView = (TextView) findViewById(R.id.event_list_respond_username_textview);
        mStatusTextView = (TextView) findViewById(R.id.event_list_respond_status_textview);

        mDeclineButton = (Button) findViewById(R.id.event_list_respond_decline_button);
        mDeclineButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (mOnDeclineClickListener != null) {
                    mOnDeclineClickListener.onDeclineClick(view);
                }
            }
        });
        mAcceptButton = (Button) findViewById(R.id.event_list_respond_accept_button);
        mAcceptButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (mOnAcceptClickListener != null) {
                    mOnAcceptClickListener.onAcceptClick(view);
                }
            }
        });

        mSearchButton = (Button) findViewById(R.id.event_list_respond_search_contact_button);
        mSearchButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Taps count only while the button is visible, because onSearchClicked hides it
                // until the whole fade chain has ended.
                if (view.getVisibility() == View.VISIBLE) {
                    onSearchClicked();
                }
            }
        });

        // Enlarge the search button's touch area once the parent is laid out
        final View searchParent = (View) mSearchButton.getParent();
        // A parent holds a single TouchDelegate, so this replaces any delegate already set on it.
        // The rectangle is in the parent's coordinates, as getHitRect gives them.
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

        mProgressBar = (ProgressBar) findViewById(R.id.event_list_respond_search_contact_progressbar);
    }

    /**
     * The drawable is sized from the bitmap's height and width, so avatarBitmap must not be null.
     * The server name is kept for the revert at the end of a search, and the phone number for the
     * lookup.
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
     * Changes only the decline button's label; its click listener stays the same.
     */
    public void changeToNotNow() {
        mDeclineButton.setText(R.string.event_list_not_now);
    }

    /**
     * Tries the stored number as given first. If no name comes back, it parses the number with an
     * empty region, which works only for numbers written with a leading plus and country code, and
     * retries with the national number as decimal digits. A parse failure is printed, the name
     * stays null, and the not-found text is shown.
     */
    private void onSearchClicked() {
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

        // The lookups run on the calling thread, so the animation starts only after both queries
        // have returned.
        onSearchComplete(contactName);
    }

    /**
     * Fades the progress bar and the name out together over 300 ms. The text is swapped in the
     * name fade's end callback, so the change is never visible.
     */
    private void onSearchComplete(final String contactName) {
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
                // The progress bar's 300 ms fade has also finished by now, so hiding it causes no
                // jump.
                mProgressBar.setVisibility(View.INVISIBLE);

                if (contactName == null) {
                    mUserNameTextView.setText(getContext().getString(R.string.event_list_not_in_contact));
                    // The not-found color is reset to text_color by
                    // SearchCompleteAnimationListener when the server name comes back.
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
                // The hold-and-revert stage begins only after the new name is fully faded in.
                newUserFadeIn.addListener(new SearchCompleteAnimationListener());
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

    public void setOnAcceptClickListener(onAcceptClickListener listener) {
        mOnAcceptClickListener = listener;
    }

    public void setOnDeclineClickListener(onDeclineClickListener listener) {
        mOnDeclineClickListener = listener;
    }

    public interface onDeclineClickListener {
        public void onDeclineClick(View view);
    }

    public interface onAcceptClickListener {
        public void onAcceptClick(View view);
    }

    /**
     * Last stage of the search animation. From the tap, the timing is 300 ms fade-out, 300 ms
     * fade-in, 2500 ms hold, 300 ms fade-out and 300 ms fade-in, about 3.7 s in all.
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
                    // The status color is reset in both the found and the not-found case.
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

                    // The button becomes visible again only here, which re-enables searching; its
                    // alpha animation starting from 0 makes it fade in.
                    mSearchButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // This delay is the hold during which the looked-up name stays on screen.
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
