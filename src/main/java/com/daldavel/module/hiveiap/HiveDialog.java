/*
 * Builds a modal, non-cancelable message dialog with an optional title, message, contact rows, a
 * bar of one to three buttons and an optional countdown that ends the process. Builder setters
 * fill one HiveDialogParams object, converting String arguments from HTML first, and create()
 * hands that object to the constructor. The constructor inflates a layout looked up by resource
 * name, hides each section whose text is empty and wires the buttons. The countdown runs on a
 * java.util.Timer thread but posts each tick to the main looper, where touches and clicks are also
 * handled. countdownTimer is the state the tick and click paths share: a click cancels it and sets
 * it to null, so any tick already queued then does nothing.
 */
package com.daldavel.module.hiveiap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class HiveDialog extends Dialog {
    /**
     * Collects dialog content in one params object; every setter returns the Builder so calls can
     * be chained.
     */
    @TargetApi(24)
    public static class Builder {
        /**
         * The same object is passed to every dialog this Builder creates; each such dialog reads
         * its listeners from it and decrements its remainingTime in place.
         */
        private final HiveDialogParams hiveDialogParams;

        public Builder(Context context) {
            hiveDialogParams = new HiveDialogParams(context);
        }

        /**
         * The constructor reads the text fields once, but listeners are read from the params at
         * click time, so a setButtonN after create() changes the action and not the label.
         */
        public HiveDialog create() {
            return new HiveDialog(hiveDialogParams);
        }

        /**
         * Button 1 is the left view in every layout; a null listener is allowed and the click
         * still dismisses the dialog.
         */
        public Builder setButton1(CharSequence text, View.OnClickListener listener) {
            hiveDialogParams.button1Text = text;
            hiveDialogParams.button1Listener = listener;
            return this;
        }

        /**
         * Parses the text as HTML: below API 24 the one-argument Html.fromHtml is used, and from
         * 24 on the legacy mode is passed explicitly. The other String overloads follow the same
         * pattern.
         */
        public Builder setButton1(String text, View.OnClickListener listener) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                return setButton1(Html.fromHtml(text), listener);
            } else {
                return setButton1(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY), listener);
            }
        }

        /**
         * Button 2 is drawn in the center view; when button 3 text is empty it becomes the
         * right-hand button of a two-button bar.
         */
        public Builder setButton2(CharSequence text, View.OnClickListener listener) {
            hiveDialogParams.button2Text = text;
            hiveDialogParams.button2Listener = listener;
            return this;
        }

        public Builder setButton2(String text, View.OnClickListener listener) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                return setButton2(Html.fromHtml(text), listener);
            } else {
                return setButton2(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY),
                        listener);
            }
        }

        /**
         * Non-empty button 3 text alone switches the dialog to the three-button layout, whatever
         * buttons 1 and 2 hold.
         */
        public Builder setButton3(CharSequence text, View.OnClickListener listener) {
            hiveDialogParams.button3Text = text;
            hiveDialogParams.button3Listener = listener;
            return this;
        }

        public Builder setButton3(String text, View.OnClickListener listener) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                return setButton3(Html.fromHtml(text), listener);
            } else {
                return setButton3(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY),
                        listener);
            }
        }

        /**
         * Email and mdn each fill their own contact row; the contact block is hidden only when
         * both are empty.
         */
        public Builder setEmail(CharSequence text) {
            hiveDialogParams.email = text;
            return this;
        }

        public Builder setEmail(String text) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                return setEmail(Html.fromHtml(text));
            } else {
                return setEmail(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            }
        }

        public Builder setMdn(CharSequence text) {
            hiveDialogParams.mdn = text;
            return this;
        }

        public Builder setMdn(String text) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                return setMdn(Html.fromHtml(text));
            } else {
                return setMdn(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            }
        }

        public Builder setMessage(CharSequence text) {
            hiveDialogParams.message = text;
            return this;
        }

        public Builder setMessage(String text) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                return setMessage(Html.fromHtml(text));
            } else {
                return setMessage(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            }
        }

        /**
         * Countdown length in seconds, shown as HH:MM:SS; zero or a negative value hides the timer
         * row and starts no timer.
         */
        public Builder setTimer(int remainingTime) {
            hiveDialogParams.remainingTime = remainingTime;
            return this;
        }

        public Builder setTitle(CharSequence text) {
            hiveDialogParams.title = text;
            return this;
        }

        public Builder setTitle(String text) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                return setTitle(Html.fromHtml(text));
            } else {
                return setTitle(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            }
        }
    }

    /**
     * Holds values between the Builder and the constructor; unset fields stay null, and
     * TextUtils.isEmpty treats null and "" alike, so an unset value and an empty one both hide
     * their view.
     */
    private static class HiveDialogParams {
        protected Context context;
        protected CharSequence title = null;
        protected CharSequence message = null;

        /**
         * -1 means no countdown; only values above zero start one.
         */
        protected int remainingTime = -1;

        protected CharSequence email = null;
        protected CharSequence mdn = null;
        protected CharSequence button1Text = null;
        protected CharSequence button2Text = null;
        protected CharSequence button3Text = null;

        protected View.OnClickListener button1Listener = null;
        protected View.OnClickListener button2Listener = null;
        protected View.OnClickListener button3Listener = null;

        public HiveDialogParams(Context context) {
            this.context = context;
        }
    }

    /**
     * Non-null only while the countdown is live; the click handler sets it to null after
     * cancelling it.
     */
    private Timer countdownTimer = null;

    /**
     * Window setup comes before setContentView, since requestWindowFeature must be called before
     * content is added.
     */
    protected HiveDialog(HiveDialogParams params) {
        super(params.context);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        // The transparent background leaves the layout's own drawables to shape the dialog, and
        // 0.8 dims the screen behind it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params2 = getWindow().getAttributes();
        params2.dimAmount = 0.8f;
        getWindow().setAttributes(params2);
        // Every layout, view and drawable is found by name at run time; a name not present in the
        // package yields id 0.
        setContentView(getResourceId("layout", "hivedialog"));

        final TextView tv_title = (TextView) findViewById(getResourceId("id", "hivedialog_title"));
        final TextView tv_message = (TextView) findViewById(getResourceId("id", "hivedialog_message"));

        final RelativeLayout layout_timer_layout = (RelativeLayout) findViewById(getResourceId("id", "hivedialog_timer_layout"));
        final TextView tv_timer = (TextView) findViewById(getResourceId("id", "hivedialog_timer"));

        final LinearLayout layout_contact = (LinearLayout) findViewById(getResourceId("id", "hivedialog_user_contact_layout"));
        final LinearLayout layout_email = (LinearLayout) findViewById(getResourceId("id", "hivedialog_user_email_layout"));
        final LinearLayout layout_mdn = (LinearLayout) findViewById(getResourceId("id", "hivedialog_user_mdn_layout"));
        final TextView tv_email_input = (TextView) findViewById(getResourceId("id", "hivedialog_icon_email_input"));
        final TextView tv_mdn_input = (TextView) findViewById(getResourceId("id", "hivedialog_icon_mdn_input"));

        final RelativeLayout layout_btnCenter = (RelativeLayout) findViewById(getResourceId("id", "hivedialog_3button_center_area_layout"));
        final RelativeLayout layout_btnRight = (RelativeLayout) findViewById(getResourceId("id", "hivedialog_3button_right_area_layout"));
        final TextView tv_btnLeft = (TextView) findViewById(getResourceId("id", "hivedialog_3button_1_left"));
        final ImageView iv_btnLeft = (ImageView) findViewById(getResourceId("id", "hivedialog_3touch_1_left"));
        final TextView tv_btnCenter = (TextView) findViewById(getResourceId("id", "hivedialog_3button_2_center"));
        final ImageView iv_btnCenter = (ImageView) findViewById(getResourceId("id", "hivedialog_3touch_2_center"));
        final TextView tv_btnRight = (TextView) findViewById(getResourceId("id", "hivedialog_3button_3_right"));
        final ImageView iv_btnRight = (ImageView) findViewById(getResourceId("id", "hivedialog_3touch_3_right"));

        if (TextUtils.isEmpty(params.title)) {
            tv_title.setVisibility(View.GONE);
        } else {
            tv_title.setText(params.title);
            // FAKE_BOLD_TEXT_FLAG is OR-ed onto the current paint flags so the flags already set
            // are kept.
            tv_title.setPaintFlags(tv_title.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        }

        if (TextUtils.isEmpty(params.message)) {
            tv_message.setVisibility(View.GONE);
        } else {
            tv_message.setText(params.message);
        }

        // Countdown once per second; when it reaches zero the app exits
        if (params.remainingTime > 0) {
            // The text first shows the full time and the timer's first run has no delay, so the
            // display drops by one at once. With 3 it shows "00:00:03", then 2, 1 and 0 at 0 s, 1
            // s and 2 s, and the exit comes at 3 s. Counting starts when the dialog is built, not
            // when it is shown.
            tv_timer.setText(calTime(params.remainingTime));
            Timer timer = new Timer();
            countdownTimer = timer;
            // Runs every 1000 ms on the timer's own thread, so the body only posts work to the
            // main looper, where the views may be changed.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A click can cancel the timer after a tick has already been posted;
                            // this check makes such a queued tick do nothing.
                            if (countdownTimer == null) {
                                return;
                            }
                            // Reached one tick after the display shows zero; the clamp and redraw
                            // keep the text at 00:00:00 before the dialog is dismissed and the
                            // process ends.
                            if (params.remainingTime <= 0) {
                                params.remainingTime = 0;
                                String time = calTime(params.remainingTime);
                                tv_timer.setText(time);
                                timer.cancel();
                                HiveDialog.this.dismiss();
                                System.exit(0);
                            } else {
                                // Decrements the params value in place; there is no separate
                                // counter.
                                params.remainingTime -= 1;
                                String time = calTime(params.remainingTime);
                                tv_timer.setText(time);
                            }
                        }
                    });
                }
            }, 0, 1 * 1000);
        } else {
            // Zero and negative values land here, leaving countdownTimer null.
            layout_timer_layout.setVisibility(View.GONE);
        }

        // Example: with email set and mdn empty, the contact block shows only the email row.
        if (TextUtils.isEmpty(params.email) && TextUtils.isEmpty(params.mdn)) {
            layout_contact.setVisibility(View.GONE);
        } else {
            if (TextUtils.isEmpty(params.email)) {
                layout_email.setVisibility(View.GONE);
            } else {
                tv_email_input.setText(params.email);
            }
            if (TextUtils.isEmpty(params.mdn)) {
                layout_mdn.setVisibility(View.GONE);
            } else {
                tv_mdn_input.setText(params.mdn);
            }
        }

        // The button count comes from the highest non-empty label, checked from button 3 down, and
        // each count uses its own set of background drawables.
        if (!TextUtils.isEmpty(params.button3Text)) {
            tv_btnLeft.setBackgroundResource(getResourceId("drawable", "hivedialog_3button_1_left"));
            iv_btnLeft.setBackgroundResource(getResourceId("drawable", "hivedialog_3touch_1_left"));
            tv_btnCenter.setBackgroundResource(getResourceId("drawable", "hivedialog_3button_2_center"));
            iv_btnCenter.setBackgroundResource(getResourceId("drawable", "hivedialog_3touch_2_center"));
            tv_btnRight.setBackgroundResource(getResourceId("drawable", "hivedialog_3button_3_right"));
            iv_btnRight.setBackgroundResource(getResourceId("drawable", "hivedialog_3touch_3_right"));
            tv_btnLeft.setText(params.button1Text);
            tv_btnCenter.setText(params.button2Text);
            tv_btnRight.setText(params.button3Text);
        } else if (!TextUtils.isEmpty(params.button2Text)) {

            // Two-button case: the right column is hidden and the center view, given the "right"
            // drawables, acts as the right button.
            tv_btnRight.setVisibility(View.GONE);
            iv_btnRight.setVisibility(View.GONE);
            layout_btnRight.setVisibility(View.GONE);
            tv_btnLeft.setBackgroundResource(getResourceId("drawable", "hivedialog_2button_1_left"));
            iv_btnLeft.setBackgroundResource(getResourceId("drawable", "hivedialog_2touch_1_left"));
            tv_btnCenter.setBackgroundResource(getResourceId("drawable", "hivedialog_2button_2_right"));
            iv_btnCenter.setBackgroundResource(getResourceId("drawable", "hivedialog_2touch_2_right"));
            tv_btnLeft.setText(params.button1Text);
            tv_btnCenter.setText(params.button2Text);
            // Copies the hidden right view's text colors so the last visible button takes the
            // right-hand style.
            tv_btnCenter.setTextColor(tv_btnRight.getTextColors());
        } else {
            // One-button case: only the left view stays, and it is shown even when the button 1
            // text is empty.
            tv_btnCenter.setVisibility(View.GONE);
            iv_btnCenter.setVisibility(View.GONE);
            layout_btnCenter.setVisibility(View.GONE);
            tv_btnRight.setVisibility(View.GONE);
            iv_btnRight.setVisibility(View.GONE);
            layout_btnRight.setVisibility(View.GONE);
            tv_btnLeft.setBackgroundResource(getResourceId("drawable", "hivedialog_1button_1"));
            iv_btnLeft.setBackgroundResource(getResourceId("drawable", "hivedialog_1touch_1"));
            tv_btnLeft.setText(params.button1Text);
            tv_btnLeft.setTextColor(tv_btnRight.getTextColors());
        }

        // Shows a button's pressed overlay image on ACTION_DOWN and hides it on ACTION_UP; other
        // actions leave the overlay as it is.
        final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(final View v, final MotionEvent event) {
                // The change is posted to the main looper, so the overlay updates after this
                // method returns.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (v.getId() == tv_btnLeft.getId()) {
                                iv_btnLeft.setVisibility(View.VISIBLE);
                            } else if (v.getId() == tv_btnCenter.getId()) {
                                iv_btnCenter.setVisibility(View.VISIBLE);
                            } else if (v.getId() == tv_btnRight.getId()) {
                                iv_btnRight.setVisibility(View.VISIBLE);
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (v.getId() == tv_btnLeft.getId()) {
                                iv_btnLeft.setVisibility(View.INVISIBLE);
                            } else if (v.getId() == tv_btnCenter.getId()) {
                                iv_btnCenter.setVisibility(View.INVISIBLE);
                            } else if (v.getId() == tv_btnRight.getId()) {
                                iv_btnRight.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });
                // Returning false lets the view handle the event as well, so its OnClickListener
                // still fires.
                return false;
            }
        };

        // Maps the tapped view to its Builder listener, then stops the countdown and dismisses;
        // every button closes the dialog, with or without a listener.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Views are matched by resource id; in the two-button layout the center
                        // view carries button 2's listener.
                        if (v.getId() == tv_btnLeft.getId()) {
                            if (params.button1Listener != null) {
                                params.button1Listener.onClick(v);
                            }
                        } else if (v.getId() == tv_btnCenter.getId()) {
                            if (params.button2Listener != null) {
                                params.button2Listener.onClick(v);
                            }
                        } else if (v.getId() == tv_btnRight.getId()) {
                            if (params.button3Listener != null) {
                                params.button3Listener.onClick(v);
                            }
                        }
                        // Cancelling here, before dismiss, stops the countdown from later reaching
                        // System.exit once a button has been chosen.
                        if (countdownTimer != null) {
                            countdownTimer.cancel();
                            countdownTimer = null;
                        }
                        HiveDialog.this.dismiss();
                    }
                });
            }
        };

        // Both listeners are set on all three views, including the hidden ones.
        tv_btnLeft.setOnTouchListener(onTouchListener);
        tv_btnLeft.setOnClickListener(onClickListener);
        tv_btnCenter.setOnTouchListener(onTouchListener);
        tv_btnCenter.setOnClickListener(onClickListener);
        tv_btnRight.setOnTouchListener(onTouchListener);
        tv_btnRight.setOnClickListener(onClickListener);
    }

    /**
     * Formats seconds as zero-padded HH:MM:SS. Example 3725: hour 1, min (3725 - 3600) / 60 = 2,
     * sec 3725 - 3600 - 120 = 5, giving "01:02:05". Hours of 100 or more print with three digits.
     */
    private String calTime(int remainingTime) {
        int hour = remainingTime / 60 / 60;
        int min = (remainingTime - (60 * 60 * hour)) / 60;
        int sec = remainingTime - (60 * 60 * hour) - (60 * min);

        String text = "";
        if (hour < 10) {
            text += "0" + String.valueOf(hour) + ":";
        } else {
            text += String.valueOf(hour) + ":";
        }
        if (min < 10) {
            text += "0" + String.valueOf(min) + ":";
        } else {
            text += String.valueOf(min) + ":";
        }
        if (sec < 10) {
            text += "0" + String.valueOf(sec);
        } else {
            text += String.valueOf(sec);
        }
        return text;
    }

    /**
     * Takes the type first and the name second, the reverse of getIdentifier's order; the lookup
     * uses the dialog context's package name.
     */
    private int getResourceId(String resIdName, String resId) {
        return getContext().getResources().getIdentifier(resId, resIdName, getContext().getPackageName());
    }
}
