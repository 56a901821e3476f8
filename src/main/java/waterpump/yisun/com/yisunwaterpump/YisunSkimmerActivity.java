/*
 * Shows and edits the skimmer settings of the BLE devices passed in the intent, and sends each
 * change to every one of them. onCreate builds the bars and registers for events. After 1.5 s it
 * asks the first device for its state. That state comes back as a sticky YisunSkimmerEvent or a
 * Handler message. It is stored in mSkimmerBean and drawn by refreshView, which also copies the
 * feed flag into mBean. mBean holds the outgoing settings shared by refreshView and every
 * listener: releasing the power or delay bar sends the whole bean, the feed switch sends feed on
 * or off, and the feed bar resends only while feed is on.
 */
package waterpump.yisun.com.yisunwaterpump;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import waterpump.yisun.com.yisunwaterpump.command.AppProtocol;
import waterpump.yisun.com.yisunwaterpump.command.YisunBleBean;
import waterpump.yisun.com.yisunwaterpump.command.YisunSkimmerBean;
import waterpump.yisun.com.yisunwaterpump.event.YisunSkimmerEvent;
import waterpump.yisun.com.yisunwaterpump.utils.Utils;

public class YisunSkimmerActivity extends Activity {
    private static final String TAG = "YisunSkimmerActivity";
    private ArrayList<YisunBleBean> mBeanList;
    private MSeekBar mDelaySeek;
    private MSeekBar mFeedSeek;
    private MSeekBar mPowerSeek;
    private ImageView mFeedPower;
    private View mNoTouchView;
    /**
     * Outgoing settings sent on user changes; it starts with delayTime 0, and its isFeedOn follows
     * both the switch and the last device state.
     */
    private YisunSkimmerBean mBean;
    /**
     * Last state reported by a device; it is null until the first event or message, and while it
     * is null refreshView changes nothing.
     */
    private YisunSkimmerBean mSkimmerBean = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yisun_skimmer_layout);
        mBeanList = getIntent().getParcelableArrayListExtra("connect_address_extra");
        Log.i(TAG, "mBeanList = " + mBeanList);
        initView();
        // After initView, so that a sticky state finds the bars.
        EventBus.getDefault().register(this);
        // Runs through mHandler after 1500 ms; only the first device in the list is queried, and
        // nothing is sent when the list is null or empty.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBeanList != null && mBeanList.size() > 0) {
                    AppProtocol.readSkimmerCommand(mBeanList.get(0).getAddress());
                }
            }
        }, 1500);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    /**
     * Because the subscription is sticky, an event posted before this screen registered is
     * delivered at registration; MAIN mode keeps the view updates on the UI thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(YisunSkimmerEvent event) {
        mSkimmerBean = event.getSkimmerBean();
        refreshView();
        // After the state is drawn, notifications are stopped on every listed device, not only the
        // one that was read.
        for (YisunBleBean bean : mBeanList) {
            AppProtocol.stopNotify(bean.getAddress());
        }
    }

    private void refreshView() {
        if (mSkimmerBean != null) {
            // The dialog is shown on every refresh whose state has isDanger set.
            if (mSkimmerBean.isDanger) {
                AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.yisun_danger_title).setPositiveButton(R.string.btn_sure, null).create();
                dialog.show();
            }
            // Bar progress is offset from the device value: a power of 75 sets progress 55, and
            // the label adds the 20 back to show "75%".
            mPowerSeek.setProgress(mSkimmerBean.power - 20);
            mPowerSeek.setText((mPowerSeek.getProgress() + 20) + "%");
            mDelaySeek.setProgress(mSkimmerBean.delayTime);
            // Delay progress is stored as is but multiplied by 10 before formatting, so progress 3
            // passes 30 to Utils.formatTime.
            mDelaySeek.setText(Utils.formatTime(mDelaySeek.getProgress() * 10) + "min");
            // Feed time is offset by 10: a feedTime of 25 sets progress 15, and the label shows
            // "25min".
            mFeedSeek.setProgress(mSkimmerBean.feedTime - 10);
            mFeedSeek.setText((mFeedSeek.getProgress() + 10) + "min");

            // Copying the flag into mBean makes the next tap on the feed switch toggle from the
            // device's state rather than the old local one.
            if (mSkimmerBean.isFeedOn) {
                mNoTouchView.setVisibility(View.VISIBLE);
                mBean.isFeedOn = true;
                mFeedPower.setImageResource(R.drawable.yisun_connect_ckeck_on);
            } else {
                mNoTouchView.setVisibility(View.GONE);
                mBean.isFeedOn = false;
                mFeedPower.setImageResource(R.drawable.yisun_connect_check_off);
            }
        }
    }

    /**
     * Any message delivered here must carry a YisunSkimmerBean in obj; it replaces the stored
     * state and redraws, as the event does. The delayed read in onCreate is posted as a Runnable
     * and never reaches handleMessage.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mSkimmerBean = (YisunSkimmerBean) msg.obj;
            refreshView();
        }
    };
    private void initView() {
        mBean = new YisunSkimmerBean();
        mBean.delayTime = 0;
        findViewById(R.id.yisun_skimmer_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mNoTouchView = findViewById(R.id.yisun_skimmer_no_touch_layout);
        // Returning true consumes every touch on this view, so while it is visible (feed on)
        // touches on it never reach what lies beneath.
        mNoTouchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mPowerSeek = (MSeekBar) findViewById(R.id.yisun_skimmer_power_progress);
        // Labels are filled from the layout's initial progress before any device state arrives.
        mPowerSeek.setText((mPowerSeek.getProgress() + 20) + "%");
        mPowerSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mPowerSeek.setText((mPowerSeek.getProgress() + 20) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Sending only on release gives one command per drag instead of one per progress step;
            // the bean carries the values of both the power bar and the delay bar.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                for (YisunBleBean bean : mBeanList) {
                    mBean.power = mPowerSeek.getProgress() + 20;
                    mBean.delayTime = mDelaySeek.getProgress();
                    AppProtocol.sendSkimmerCommand(bean.getAddress(), mBean);
                }
            }
        });
        // The power bar's release listener reads this bar only at touch time, after initView has
        // finished, so assigning it after that listener does not leave it null when read.
        mDelaySeek = (MSeekBar) findViewById(R.id.yisun_skimmer_delay_time_progress);
        mDelaySeek.setText(Utils.formatTime(mDelaySeek.getProgress() * 10) + "min");
        mDelaySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mDelaySeek.setText(Utils.formatTime(mDelaySeek.getProgress() * 10) + "min");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                for (YisunBleBean bean : mBeanList) {
                    int delay = mDelaySeek.getProgress();
                    Log.i(TAG, "mDelaySeek.progress = " + delay);
                    mBean.delayTime = delay;
                    mBean.power = mPowerSeek.getProgress() + 20;
                    AppProtocol.sendSkimmerCommand(bean.getAddress(), mBean);
                }
            }
        });
        mFeedPower = (ImageView) findViewById(R.id.yisun_skimmer_feed_time_check_img);
        mFeedPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle follows mBean.isFeedOn, not the image, so both branches update the
                // flag, the overlay and the image together.
                if (mBean.isFeedOn) {
                    mBean.isFeedOn = false;
                    mNoTouchView.setVisibility(View.GONE);
                    mFeedPower.setImageResource(R.drawable.yisun_connect_check_off);
                    for (YisunBleBean bean : mBeanList) {
                        AppProtocol.sendSkimmerFeedOffCommand(bean.getAddress());
                    }
                } else {
                    mBean.isFeedOn = true;
                    mNoTouchView.setVisibility(View.VISIBLE);
                    mFeedPower.setImageResource(R.drawable.yisun_connect_ckeck_on);
                    for (YisunBleBean bean : mBeanList) {
                        // The feed minutes sent are progress plus 10, the same offset the label
                        // uses; mFeedSeek is assigned below but is only read on a click after
                        // initView.
                        AppProtocol.sendSkimmerFeedOnCommand(bean.getAddress(), mFeedSeek.getProgress() + 10);
                    }
                }
            }
        });
        mFeedSeek = (MSeekBar) findViewById(R.id.yisun_skimmer_feed_time_progress);
        mFeedSeek.setText((mFeedSeek.getProgress() + 10) + "min");
        mFeedSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mFeedSeek.setText((mFeedSeek.getProgress() + 10) + "min");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // While feed is off, a new time is only shown on the label; it is sent when the
                // switch next turns feed on.
                if (mBean.isFeedOn) {
                    for (YisunBleBean bean : mBeanList) {
                        AppProtocol.sendSkimmerFeedOnCommand(bean.getAddress(), mFeedSeek.getProgress() + 10);
                    }
                }
            }
        });
    }
}
