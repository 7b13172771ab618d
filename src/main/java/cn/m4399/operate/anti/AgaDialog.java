/*
 * Notice dialog built from either an AgaEntity or an AddictionModel. The top text may contain
 * "%before_start%", which is replaced by a remaining-time string built from timeFormat. It also
 * shows a second styled text, an optional detail row, and buttons whose labels may hold links that
 * open through UrlActions. When remainSeconds is positive, a single-task CountdownTimer refreshes
 * the placeholder each tick. At the threshold it stops and calls confirmAgree, which requests a
 * heartbeat from the anti controller and, on an accepted result, stops the watch, may log out and
 * dismisses. Dismiss is delayed 800 ms and stops the countdown first.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.ActionStatus;
import cn.m4399.operate.AgaEntity;
import cn.m4399.operate.CountdownTimer;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperationResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkContext;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlActions;
import cn.m4399.operate.recharge.order.post.AddictionModel;
import cn.m4399.operate.support.app.ActionDialog;

public class AgaDialog extends ActionDialog implements ResultCallback<String> {
    private final View.OnClickListener detailClickListener;
    private final CharSequence negativeLabel;
    private final CharSequence positiveLabel;
    private final String title;
    private final String detailText;
    /**
     * Applied to the window in initView through setWindowDimAmount.
     */
    private final float dimAmount;

    /**
     * The unformatted top text; the countdown keeps replacing the placeholder in this template,
     * not in the text already shown.
     */
    public String text;
    public long remainSeconds;
    public String timeFormat;
    /**
     * Both are null while no countdown runs; startCountdown does nothing while countdown is
     * non-null.
     */
    private CountdownTimer countdown;
    private CountdownTimer.CountdownTask countdownTask;

    private TouchListener touchListener;

    AgaDialog(Activity activity, AgaEntity data, View.OnClickListener detailClickListener,
            DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnClickListener positiveListener) {
        // The wider dialog width is used only when the entity has a non-empty title.
        super(activity, new Builder()
                .layout(ResUtils.getLayoutId("m4399_ope_aga_dialog"))
                .width(TextUtils.isEmpty(data.title)
                ? ResUtils.getDimenId("m4399_dialog_width_normal")
                : ResUtils.getDimenId("m4399_ope_dialog_width_big"))
                .negativeButton(data.negativeLabel(), negativeListener)
                .positiveButton(data.positiveLabel(), positiveListener));

        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);

        negativeLabel = data.negativeLabel();
        positiveLabel = data.positiveLabel();
        text = data.text;
        title = data.title;
        // A missing tip yields an empty detail text, which keeps the detail row hidden in
        // initView.
        detailText = null == data.tip ? "" : data.tip.text;
        this.detailClickListener = detailClickListener;
        remainSeconds = data.remainSeconds;
        timeFormat = data.timeFormat;
        dimAmount = data.transparency;
    }

    public AgaDialog(final Activity activity, AddictionModel data, String title,
            View.OnClickListener detailClickListener,
            DialogInterface.OnClickListener positiveListener) {
        // In this form the negative button always just cancels the dialog, and only the positive
        // listener comes from the caller.
        super(activity, new Builder()
                .layout(ResUtils.getLayoutId("m4399_ope_aga_dialog"))
                .width(ResUtils.getDimenId("m4399_dialog_width_normal"))
                .negativeButton(Html.fromHtml(data.button1Content), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .positiveButton(Html.fromHtml(data.button2Content), positiveListener));

        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);

        negativeLabel = Html.fromHtml(data.button1Content);
        positiveLabel = Html.fromHtml(data.button2Content);
        // The roles swap here: the title argument becomes the top text, which may hold the
        // placeholder, and data.tips becomes the content text.
        text = title;
        this.title = data.tips;
        // The detail row gets a fixed resource label, and only when the model has a detail URL.
        detailText = TextUtils.isEmpty(data.detailUrl)
                ? "" : ResUtils.getStringById(ResUtils.getStringId("m4399_ope_remain_time_check_detail"));
        this.detailClickListener = detailClickListener;
        remainSeconds = data.beforeStart;
        timeFormat = data.beforeStartFormat;
        dimAmount = data.transparency;
    }

    private void setWindowDimAmount(float amount) {
        Window window = getWindow();
        // The attributes are changed and then written back with setAttributes, since editing the
        // returned object alone does not update the window.
        WindowManager.LayoutParams att = window.getAttributes();
        att.dimAmount = amount;
        window.setAttributes(att);
    }

    private void linkifyUrls(TextView host) {
        final CharSequence text = host.getText();
        final SpannableStringBuilder sp = new SpannableStringBuilder(text);
        URLSpan[] urlSpans = sp.getSpans(0, text.length(), URLSpan.class);
        // Labels without URL spans are left untouched, so plain buttons keep their click listener.
        if (urlSpans.length > 0) {
            for (URLSpan span : urlSpans) {
                replaceUrlSpan(sp, span);
            }

            host.setText(sp);
            // A transparent highlight means tapping a link leaves no coloured highlight on the
            // label.
            host.setHighlightColor(ResUtils.getColor(android.R.color.transparent));
            // The movement method makes the label pass taps to its clickable spans; without it the
            // replaced spans would not receive clicks.
            host.setMovementMethod(LinkMovementMethod.getInstance());
            // Clears the label view's own click listener so a tap is handled by the link spans.
            host.setOnClickListener(null);
        }
    }

    private void replaceUrlSpan(SpannableStringBuilder sp, final URLSpan span) {
        // The new span takes the old span's start, end and flags, so only the click handling and
        // the underline change.
        int flags = sp.getSpanFlags(span);
        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The URL goes through UrlActions with the owner activity instead of the default
                // URLSpan handling.
                UrlActions.handleUrl(getOwnerActivity(), this, span.getURL());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, sp.getSpanStart(span), sp.getSpanEnd(span), flags);
        sp.removeSpan(span);
    }

    private String formatRemainTime(long remainSeconds, String format) {
        // Worked example: 90061 s gives day 1, hour (3661)/3600 = 1, min (61)/60 = 1, sec 1. A
        // unit missing from the format is dropped, not folded into smaller units: 3725 s with
        // "%min%m%sec%s" gives "2m5s", and the hour is lost.
        long day = remainSeconds / (24 * 60 * 60);
        long hour = (remainSeconds % (24 * 60 * 60)) / (60 * 60);
        long min = (remainSeconds % (60 * 60)) / 60;
        long sec = remainSeconds % 60;

        String remain = "";

        // Returns an empty string for an empty format, and also for a format without any of the
        // four tokens, since remain is only filled by a replacement.
        if (TextUtils.isEmpty(format)) {
            return remain;
        }

        if (format.contains("%day%")) {
            remain = format.replace("%day%", day + "");
        }
        if (format.contains("%hour%")) {
            // The first token found seeds remain from the format; later tokens are replaced in
            // remain so that earlier replacements are kept.
            if (remain.isEmpty()) {
                remain = format.replace("%hour%", hour + "");
            } else {
                remain = remain.replace("%hour%", hour + "");
            }
        }
        if (format.contains("%min%")) {
            if (remain.isEmpty()) {
                remain = format.replace("%min%", min + "");
            } else {
                remain = remain.replace("%min%", min + "");
            }
        }

        if (format.contains("%sec%")) {
            if (remain.isEmpty()) {
                remain = format.replace("%sec%", sec + "");
            } else {
                remain = remain.replace("%sec%", sec + "");
            }
        }

        return remain;
    }

    private void restartCountdown(final AlignTextView host, long seconds, final String template,
            final String label) {
        // The stop must come first because startCountdown returns early while a timer exists.
        stopCountdown();
        startCountdown(host, seconds, template, label);
    }

    private void startCountdown(final AlignTextView host, long seconds, final String template,
            final String label) {
        if (null != countdown) {
            return;
        }
        countdown = new CountdownTimer(1);
        countdownTask = new CountdownTimer.CountdownTask(seconds) {
            @Override
            public void onTick(boolean forward, long index, long sleepSec, long tick) {
                Logger.debugFormat("====== AbsoluteConditionTask %s: Do task when threshold(%s sec)"
                        + " reached, now sleepSec: %s sec", hashCode(), threshold, sleepSec);

                // Once sleepSec reaches the threshold the timer is stopped, so this branch runs at
                // most once. The label update below still runs for this final tick.
                if (sleepSec >= threshold) {
                    stopCountdown();
                    // Confirm to heartbeat.
                    confirmAgree();
                }

                // Each tick rebuilds the text from the original template and threshold - sleepSec,
                // so the placeholder is found again every time.
                if (template.contains(label)) {
                    String remain = formatRemainTime(threshold - sleepSec, timeFormat);
                    String formatText = template.replace(label, remain);
                    host.updateStyledText(formatText, ResUtils.getColorId("m4399_ope_color_666666"), 4f, 14);
                }
            }
        };

        countdown.addTask(countdownTask);
        countdown.start();
    }

    private void confirmAgree() {
        SdkContext.get().getAntiController().requestHeartbeat(getOwnerActivity(),
                SdkContext.get().getAccount(), false, new ResultCallback<ActionStatus>() {
                    @Override
                    public void onResult(OperationResult<ActionStatus> result) {
                        int code = result.getCode();
                        // A failed result or code 401, 402 or 403 only shows the message and
                        // leaves the dialog open.
                        if (!result.isSuccess() || code == 401 || code == 402 || code == 403) {
                            ToastUtils.show(result.getMessage());
                        } else {
                            SdkContext.get().getAntiController().stopWatch();
                            // Codes 100, 200, 201 and 202 also log the account out; any other
                            // accepted code only stops the watch and closes the dialog.
                            if (code == 100
                                    || code == 200
                                    || code == 201
                                    || code == 202) {
                                AccountActions.logout();
                            }

                            dismiss();
                        }
                    }
                });
    }

    /**
     * 停止计时器，已停止时操作无效
     */
    private void stopCountdown() {
        if (null != this.countdown && null != countdownTask) {
            countdown.shutdown();
            countdown.removeTask(countdownTask);
            countdown = null;
            countdownTask = null;
        }
    }

    @Override
    protected void initView() {
        AlignTextView alignTextView = findViewById(ResUtils.getIdId("m4399_ope_id_atv_title"));
        String label = "%before_start%";
        // The top text is formatted at once from remainSeconds, so the raw placeholder is never
        // shown before the first tick.
        String atvText = text.contains(label) ? text.replace(label, formatRemainTime(remainSeconds, timeFormat)) : text;
        alignTextView.setStyledText(atvText,
                ResUtils.getColorId("m4399_ope_color_666666"), 4f, 14);

        // With no remaining time the top text stays static and confirmAgree is never triggered
        // from here.
        if (remainSeconds > 0) {
            restartCountdown(alignTextView, remainSeconds, text, label);
        }

        AlignTextView view = findViewById(ResUtils.getIdId("m4399_ope_id_atv_content"));
        view.setHorizontalSpacing(8f);
        view.setVerticalSpacing(8f);
        view.setStyledText(title,
                ResUtils.getColorId("m4399_ope_color_888888"), 3f, 12);

        // Hands this dialog to both text views as their label-click handler; onResult below opens
        // the URL it receives.
        alignTextView.setOnALabelClick(this);
        view.setOnALabelClick(this);

        TextView tvDetail = findViewById(ResUtils.getIdId("m4399_ope_id_tv_detail"));
        // The detail row and its click listener are set up only when there is detail text;
        // otherwise the row keeps its layout's default visibility.
        if (!TextUtils.isEmpty(detailText)) {
            tvDetail.setText(detailText);
            View layout = findViewById(ResUtils.getIdId("m4399_ope_id_ll_detail"));
            layout.setVisibility(View.VISIBLE);
            layout.setOnClickListener(detailClickListener);
        }

        setWindowDimAmount(dimAmount);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Only ACTION_DOWN is forwarded to the listener, and the event still reaches the default
        // handling either way.
        if (event.getAction() == MotionEvent.ACTION_DOWN && null != touchListener) {
            touchListener.onTouch(event);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void dismiss() {
        // Stop the countdown and close the dialog after a short delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopCountdown();
                AgaDialog.super.dismiss();
            }
        }, 800L);
    }

    public AgaDialog setTouchListener(TouchListener listener) {
        // Returns this so the setter can be chained after the constructor.
        this.touchListener = listener;
        return this;
    }

    @Override
    public void onResult(OperationResult<String> res) {
        // The data of the result is treated as a URL and opened with this dialog's owner activity.
        UrlActions.handleUrl(getOwnerActivity(), this, res.getData());
    }

    @Override
    protected void setupButtons() {
        // The base setup runs first so the button labels exist before their URL spans are
        // replaced.
        super.setupButtons();
        if (!TextUtils.isEmpty(negativeLabel)) {
            linkifyUrls(findViewById(
                    ResUtils.getIdId("m4399_id_tv_negative")));
        }

        if (!TextUtils.isEmpty(positiveLabel)) {
            linkifyUrls(findViewById(
                    ResUtils.getIdId("m4399_id_tv_positive")));
        }
    }
}
