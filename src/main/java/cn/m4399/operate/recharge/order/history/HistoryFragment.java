/*
 * Shows the player's order history as a list, fetched again each time the fragment resumes or the
 * refresh tool button is tapped. A refresh shows a progress dialog, hides the list and starts
 * RefreshTimer's countdown, which greys out the refresh text until it reaches zero. The
 * OrderHistory listener then toasts the record count, shows either the list or the empty view, and
 * closes the dialog. RecordItem binds each OrderRecord to a row and formats its creation time
 * relative to today. HistoryObserver is registered when views are built and unregistered when they
 * are destroyed.
 */
package cn.m4399.operate.recharge.order.history;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.ArrayChecks;
import cn.m4399.operate.BaseListAdapter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.AbsViewHolder;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.status.RechargeStatus;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class HistoryFragment extends OperateFragment {
    /**
     * Created in initViews, so it is null before the views exist; refreshInquiry, showEmpty and
     * showRecords all use it.
     */
    RefreshTimer refreshTimer;

    private void refreshInquiry() {
        final Dialog progressDialog =
                ProgressDialog.show(getActivity(),
                        ResUtils.getStringId("m4399_pay_history_refresh_process"));

        refreshTimer.setRefreshEnabled(false);

        final OrderHistory history = RechargeManager.getInstance().getOrderHistory();
        // The list stays hidden until the listener chooses between the list and the empty view.
        setVisible(ResUtils.getIdId("m4399_pay_history_container"), false);
        history.refresh(new OrderHistory.RefreshListener() {
            @Override
            public void onRefreshed(int count) {
                // A count of zero gives the no-record text; otherwise the count fills the result
                // format, so 3 gives that format with 3.
                ToastUtils.show(0 == count ? ResUtils.getStringById(ResUtils.getStringId(
                        "m4399_pay_history_refresh_no_record")) : ResUtils.getFormattedStringById(
                        ResUtils.getStringId("m4399_pay_history_refresh_result_fmt"),
                        count));
                final OrderRecord[] records = history.getRecords();
                if (0 == records.length) {
                    showEmpty();
                } else {
                    showRecords(records);
                }
                // The dialog is dismissed only from this listener, so it stays up until
                // OrderHistory calls back.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Hides the countdown text completely until a refresh lists records again.
     */
    private void showEmpty() {
        setVisible(ResUtils.getIdId("m4399_pay_history_container"), false);
        setVisible(ResUtils.getIdId("m4399_pay_history_empty_content"), true);

        refreshTimer.hide();
    }

    private void showRecords(final OrderRecord[] records) {
        setVisible(ResUtils.getIdId("m4399_pay_history_container"), true);
        setVisible(ResUtils.getIdId("m4399_pay_history_empty_content"), false);
        // Undoes the hide that showEmpty applies to the countdown text.
        refreshTimer.timerView.setVisibility(View.VISIBLE);
        if (0 != records.length) {
            // The adapter gets a new list built from the array, while the long-click handler
            // indexes the original array; both keep the same order, so a position maps to the same
            // record.
            List<OrderRecord> data =
                    new ArrayList<>(Arrays.asList(records));
            ListView listView =
                    (ListView) rootView.findViewById(ResUtils.getIdId("m4399_pay_history_record_list"));
            listView.setAdapter(new BaseListAdapter<>(listView, data,
                    RecordItem.class,
                    ResUtils.getLayoutId("m4399_pay_history_record_item")));
            listView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    ArrayChecks.copyToClipboard(records[position].payId);
                    ToastUtils.show(ResUtils.getStringId("m4399_pay_history_editor_paste_toast"));
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }
    }

    @Override
    protected int getLayoutResId() {
        return ResUtils.getLayoutId("m4399_pay_history_fragment");
    }

    @Override
    protected void initViews() {
        NavigationBar navigationBar = new NavigationBar(rootView);
        navigationBar.setTitle(ResUtils.getStringId("m4399_pay_history_title"))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onReturnClicked();
                    }
                })
                .addToolButton(ResUtils.getLayoutId("m4399_pay_history_fragment_tools"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refreshInquiry();
                            }
                        });

        // Paired with unregister in onDestroyView.
        HistoryObserver.register();

        // Built last because its constructor looks up the refresh text view in the inflated
        // layout.
        refreshTimer = new RefreshTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        HistoryObserver.unregister();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume, including the first one after initViews, reloads history and restarts the
        // countdown.
        refreshInquiry();
    }

    /**
     * A countdown on a Handler message loop that keeps the refresh text disabled for
     * REFRESH_SECONDS after each refresh.
     */
    private class RefreshTimer {

        private static final int REFRESH_SECONDS = 5;
        private static final int MSG_REFRESH = 0;
        private static final int TICK_MS = 1000;
        private final TextView timerView;
        private final Handler handler;
        private int remainingSeconds;

        RefreshTimer() {
            this.remainingSeconds = 0;

            // Handler(Callback) binds to the looper of the thread that constructs it, so ticks and
            // text updates run on that thread.
            this.handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    if (msg.what == MSG_REFRESH) {
                        // With REFRESH_SECONDS at 5, the text shows 5, 4, 3, 2, 1 a second apart;
                        // the next message finds zero and re-enables refresh, about five seconds
                        // after the start.
                        if (remainingSeconds > 0) {
                            timerView.setText(ResUtils.getFormattedStringById(
                                    ResUtils.getStringId("m4399_pay_history_refresh_remain_time"),
                                    remainingSeconds));
                            --remainingSeconds;
                            handler.sendEmptyMessageDelayed(MSG_REFRESH, TICK_MS);
                        } else {
                            setRefreshEnabled(true);
                        }
                    }
                    return false;
                }
            });

            this.timerView = (TextView) findView(ResUtils.getIdId("m4399_pay_history_tv_refresh"));
        }

        void hide() {
            this.timerView.setVisibility(View.GONE);
        }

        void setRefreshEnabled(boolean enabled) {
            this.timerView.setEnabled(enabled);
            if (enabled) {
                this.timerView.setAlpha(1.0F);
                // Zeroing the count makes any tick still queued fall into the re-enable branch.
                remainingSeconds = 0;
                this.timerView.setText(ResUtils.getStringId("m4399_pay_history_refresh"));
            } else {
                this.timerView.setAlpha(0.5F);
                remainingSeconds = REFRESH_SECONDS;
                // Clearing pending ticks first keeps a second disable from running two countdowns
                // at once.
                handler.removeMessages(MSG_REFRESH);
                handler.sendEmptyMessage(MSG_REFRESH);
            }
        }
    }

    public static class RecordItem extends AbsViewHolder {
        private static final long ONE_DAY_MS = 24 * 3600 * 1000L;

        private TextView createTimeView;
        private TextView pidView;
        private TextView payableView;
        private TextView stateView;

        /**
         * Parses createAt as epoch milliseconds, throwing NumberFormatException if it is not
         * numeric, and picks a format from its offset to today's start T. Times at or after T but
         * below T plus one day use the today format; times from T minus one day up to T use
         * yesterday; times above T plus one day use the after-today format. For example, T+3600000
         * gives index -1 and the today format, while exactly T plus one day gives index 0 and
         * falls to the last branch.
         */
        private String formatTime(String millis) {
            final long time = Long.parseLong(millis);
            final int index;

            final long today = getTodayStart();
            final long tomorrow = today + ONE_DAY_MS;
            if (time < tomorrow) {
                index = -1;
            } else if (time == tomorrow) {
                index = 0;
            } else {
                index = 1;
            }

            final int formatId;
            if (index > 0) {
                /* record hasn't occurred yet. */
                formatId = ResUtils.getStringId("m4399_pay_history_time_fmt_after_today");
            } else if (index < 0 && time >= today) {
                /* record happened today. */
                formatId = ResUtils.getStringId("m4399_pay_history_time_fmt_today");
            } else if (time < today && time >= today - ONE_DAY_MS) {
                /* record happened yesterday. */
                formatId = ResUtils.getStringId("m4399_pay_history_time_fmt_yesterday");
            } else {
                /* record happened before yesterday. */
                formatId = ResUtils.getStringId("m4399_pay_history_time_fmt_after_today");
            }

            return ArrayChecks.format(time,
                    ResUtils.getStringById(formatId));
        }

        /**
         * Subtracts the seconds elapsed since midnight, taken from the calendar's hour, minute and
         * second, from the current time, giving the start of today to whole-second precision.
         */
        private long getTodayStart() {
            Calendar calendar = Calendar.getInstance();
            int seconds = calendar.get(Calendar.MINUTE) * 60 +
                    calendar.get(Calendar.SECOND) +
                    calendar.get(Calendar.HOUR_OF_DAY) * 3600;
            calendar.clear();

            return System.currentTimeMillis() - seconds * 1000;
        }

        @Override
        protected void bindViews(View view) {
            createTimeView = (TextView) view.findViewById(ResUtils.getIdId("m4399_pay_history_tv_create"));
            pidView = (TextView) view.findViewById(ResUtils.getIdId("m4399_pay_history_tv_pid"));
            payableView = (TextView) view.findViewById(ResUtils.getIdId("m4399_pay_history_tv_payable"));
            stateView = (TextView) view.findViewById(ResUtils.getIdId("m4399_pay_history_tv_state"));
        }

        /**
         * Even positions get the named colour resource and odd ones white, so rows 0 and 1
         * alternate; every cell in a row gets the same background.
         */
        protected void bindData(int i, OrderRecord item) {
            final int backgroundColorId;
            if (i % 2 == 0) {
                backgroundColorId = ResUtils.getColorId("m4399_ope_color_f1f1f1");
            } else {
                backgroundColorId = android.R.color.white;
            }

            createTimeView.setText(formatTime(item.createAt));
            createTimeView.setBackgroundResource(backgroundColorId);

            // Shows payId from its fifth character on; a payId shorter than four characters throws
            // StringIndexOutOfBoundsException.
            pidView.setText(item.payId.substring(4));
            pidView.setBackgroundResource(backgroundColorId);
            payableView.setText(String.valueOf(item.payable));
            payableView.setBackgroundResource(backgroundColorId);

            // RechargeStatus maps the stored status code to the label text and colour.
            RechargeStatus status = new RechargeStatus(item.status);
            stateView.setText(status.text);
            stateView.setBackgroundResource(backgroundColorId);
            stateView.setTextColor(ResUtils.getColor(status.color));
        }

        @Override
        protected void bindData(int i, Object item) {
            bindData(i, (OrderRecord) item);
        }
    }
}
