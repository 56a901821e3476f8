/*
 * Edits a daily wave-making schedule of up to eight time segments, each holding a mode, start and
 * end time, power range and frequency. It draws the segments as bars on a 24-hour timeline, stores
 * them in shared preferences and sends them over BLE through AppProtocol to each device in
 * mBeanList. initView wires the controls, loads segments from the slot keys _1 to _8, and
 * schedules a redraw after one second and a device read after two. Read replies arrive as sticky
 * YisunWaveMakeTimerEvents that onEvent passes to mHandler, which gathers slots 1 to 8 and then
 * replaces the schedule, saves it and redraws. The timeBeans list, the timeline's child views and
 * mSelectIndex are kept in step, so a bar's child index is its segment's index, while the mode
 * label text and the index field record which of six modes the controls show.
 */
package waterpump.yisun.com.yisunwaterpump;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.BleDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import waterpump.yisun.com.yisunwaterpump.command.AppProtocol;
import waterpump.yisun.com.yisunwaterpump.command.YisunBleBean;
import waterpump.yisun.com.yisunwaterpump.command.YisunWaveMakeTimeBean;
import waterpump.yisun.com.yisunwaterpump.event.YisunWaveMakeTimerEvent;
import waterpump.yisun.com.yisunwaterpump.utils.ToastUtil;
import waterpump.yisun.com.yisunwaterpump.utils.Utils;

/**
 * All state lives in fields shared by the anonymous listeners built in initView; click listeners,
 * mHandler, its posted runnables and the MAIN-mode event subscriber all run on the main thread, so
 * they read and change timeBeans, mSelectIndex and mBean without locking.
 */
public class YisunWaveMakeTimerActivity extends Activity {
    private static final String TAG = "WaveMakeTimerActivity";
    private int count = 0;
    private TextView mFreqMinTxt;
    private TextView mFreqMaxTxt;
    private MSeekBar mFreqSeek;
    private View mRangeView;
    /**
     * The six progress fields keep each mode's frequency slider position while another mode is
     * shown: a mode switch stores the outgoing mode's position into its field and restores the
     * incoming mode's saved one.
     */
    private int mConstantProgress;//长浪的进度
    private int mPulseFreqProgress;//脉冲频率的进度
    private int mGyreFreqProgress;//回旋频率的进度
    private int mNutrientFreqProgress;//营养运输进度
    private int mTidalFrqProgress;//潮汐涌动进度
    private int mRandomProgress;//随机模式的频率
    /**
     * Mode shown by the controls, 0 constant, 1 pulse, 2 gyre, 3 nutrient transport, 4 tidal
     * swell, 5 random, matching the mode values the switches write into mBean; the slider
     * callbacks choose their label formula and stored value from it.
     */
    private int index = 0;
    private ImageView mAddImg;
    private ImageView mMinusImg;
    private TextView mFreqText;
    private RelativeLayout mTimeLineLayout;
    /**
     * Timeline size in pixels, filled in by the global layout listener; it is 0 until the first
     * layout pass, and every bar's width and left margin scale with the width.
     */
    private int mTimeLineWidth;
    private int mTimeLineHeight;
    /**
     * -1 means nothing is selected; otherwise it is a position in both timeBeans and the
     * timeline's children. The add button sets it back to -1 so that the dialog's save appends.
     */
    private int mSelectIndex = -1;//选中的positiion
    /**
     * Devices handed over by the starting intent; the send button sends the schedule to each
     * address here, and onEvent stops notifications on each after the last read slot.
     */
    private ArrayList<YisunBleBean> mBeanList;
    private Handler mHandler;
    private Dialog mTimeDialog;
    private TextView mStartTimeTxt;
    private TextView mEndTimeTxt;
    private Button mSaveBtn;
    /**
     * Working values of the mode currently shown, updated by slider release, the range bars and
     * the mode switches; segments saved from the dialog or the save button are built from the
     * controls directly, not from this object.
     */
    private YisunWaveMakeTimeBean mBean;
    private SharedPreferences sp;
    private SharedPreferences.Editor edit;
    private final String SHARED_PREFERENCE_NAME = "wave_make_timer";
    /**
     * Key holding the latest end time given to any segment, as HH:mm; the add button proposes a
     * new segment starting there, and the start picker keeps a new segment from starting before
     * it.
     */
    private final String LAST_END_TIME = "last_end_time";
    /**
     * Prefix of the slot keys: slot n is stored as WAVE_MAKE_TIME_INDEX_n for n from 1 to 8, in
     * the form mode,start,end,maxPower,minPower,freq, e.g. 2,08:00,10:00,80,30,10.
     */
    private final String WAVE_MAKE_TIME_INDEX = "WAVE_MAKE_TIME_INDEX";
    private View mFrequencyView;
    private TextView mModeTxt;
    private ImageView mPreImg;
    private ImageView mNextImg;
    private RangeSeekBar<Integer> mPulseSeekBar;
    private LinearLayout mRangeSeekBarLayout;
    /**
     * The schedule that is drawn, saved and sent; the add button refuses to grow it beyond eight
     * entries.
     */
    private ArrayList<YisunWaveMakeTimeBean> timeBeans = new ArrayList<>();
    private YisunWaveMakeTimeBean mWaveMakeBean = null;
    private ImageView mWaveMakeImg;
    private RangeSeekBar<Integer> mGyreSeekBar;
    /**
     * Collects the slots read back from the device until slot 8 arrives; after that the handler
     * assigns it to timeBeans, so both fields refer to the same list.
     */
    private ArrayList<YisunWaveMakeTimeBean> timeBeansRead = new ArrayList<>();
    private RangeSeekBar<Integer> mRandomSeekBar;
    /**
     * Times last accepted by the dialog's save button, copied into the segment it creates.
     */
    private String mStartTime = "";
    private String mEndTime = "";
    private Button mOperationBtn;
    /**
     * The selected segment object inside timeBeans, set by refreshClickView and by an edit in the
     * dialog; the save button changes this object in place.
     */
    private YisunWaveMakeTimeBean mSelectBean = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yisun_wave_make_timer_layout);
        // Slot keys and LAST_END_TIME live in this private preferences file; the one editor
        // created here is reused everywhere and committed after each write.
        sp = getSharedPreferences("yisun_water_pump_share", Activity.MODE_PRIVATE);
        edit = sp.edit();
        // The device list comes from the intent extra connect_address_extra; the send button and
        // onEvent loop over it.
        mBeanList = getIntent().getParcelableArrayListExtra("connect_address_extra");

        initView();
        // After initView, so that a sticky segment finds mHandler and the timeline.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops further events from reaching mHandler and the views of an activity
        // that is being destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sticky delivery means a reply posted before registration still reaches this method once
     * onCreate registers; MAIN runs it on the UI thread. Each event carries one schedule slot,
     * which is handed to mHandler as message 0 where the read sequence continues.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(YisunWaveMakeTimerEvent event) {
        //receive
        mWaveMakeBean = event.getWaveMakeTimeBean();
        mHandler.obtainMessage(0, mWaveMakeBean).sendToTarget();
        Log.i(TAG, "event.getIndex() = " + event.getIndex());
        // Slot 8 is the last of a read, so notifications are then stopped on every device in
        // mBeanList.
        if (event.getIndex() == 8) {
            for (YisunBleBean bean : mBeanList) {
                AppProtocol.stopNotify(bean.getAddress());
            }
        }
    }

    /**
     * Sets up all controls and listeners, loads the stored schedule, installs mHandler and posts
     * the delayed redraw and device read; onCreate calls it once, before registering for events.
     */
    private void initView() {
        mBean = new YisunWaveMakeTimeBean();
        findViewById(R.id.yisun_wave_make_timer_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.yisun_wave_make_timer_bean_edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Editing needs a valid selection; the dialog then opens with that segment's own
                // times and isEdit true, so its save replaces the segment rather than appending
                // one.
                if (mSelectIndex < timeBeans.size() && mSelectIndex >= 0) {
                    YisunWaveMakeTimeBean timeBean = timeBeans.get(mSelectIndex);
                    initDialog(timeBean.startTime, timeBean.endTime, true);
                } else {
                    ToastUtil.showToast(R.string.yisun_wave_make_time_choose_title);
                }
            }
        });
        findViewById(R.id.yisun_wave_make_timer_next_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves the selection one bar right and wraps past the last bar to 0; e.g. with
                // three bars 2 becomes 0. With no bars, -1 becomes 0 but nothing is drawn or
                // selected.
                mSelectIndex++;
                Log.i(TAG, "add.mSelectIndex");
                if (mSelectIndex > mTimeLineLayout.getChildCount() - 1) {
                    mSelectIndex = 0;
                }
                Log.i(TAG, "add.mTimeLineLayout.getChildCount() = " + mTimeLineLayout.getChildCount());
                if (mTimeLineLayout.getChildCount() > 0) {
                    refreshClickView(mSelectIndex);
                }
            }
        });
        findViewById(R.id.yisun_wave_make_timer_pre_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves the selection one bar left and wraps below 0 to the last bar; from -1 with
                // three bars the decrement gives -2, which wraps to 2. With no bars the index
                // stays at -1.
                mSelectIndex--;
                Log.i(TAG, "plus.mSelectIndex");
                if (mSelectIndex < 0) {
                    mSelectIndex = mTimeLineLayout.getChildCount() - 1;
                }
                Log.i(TAG, "plus.mTimeLineLayout.getChildCount() = " + mTimeLineLayout.getChildCount());
                if (mTimeLineLayout.getChildCount() > 0) {
                    refreshClickView(mSelectIndex);
                }
            }
        });
        mRangeView = findViewById(R.id.yisun_wave_make_timer_wave_layout);
        mFreqMinTxt = findViewById(R.id.yisun_wave_make_timer_frqrenaly_seek_min_txt);
        mFreqMaxTxt = findViewById(R.id.yisun_wave_make_timer_frqrenaly_seek_max_txt);
        mFreqSeek = findViewById(R.id.yisun_wave_make_timer_frqrenaly_progress);
        mFreqText = findViewById(R.id.yisun_wave_make_timer_frqrenaly_txt);
        // index is still 0 when initView runs, so the first label is the slider progress followed
        // by a percent sign.
        if (index == 0) {
            mFreqSeek.setText(mFreqSeek.getProgress() + "%");
        } else if (index == 1) {
            mFreqSeek.setText(Utils.formatFloat((mFreqSeek.getProgress() + 3) * 0.1F) + "s");
        } else if (index == 2) {
            mFreqSeek.setText(mFreqSeek.getProgress() + 2 + "s");
        } else if (index == 3) {
            mFreqSeek.setText(mFreqSeek.getProgress() + 50 + "%");
        } else if (index == 4) {
            mFreqSeek.setText(mFreqSeek.getProgress() + 50 + "%");
        } else if (index == 5) {
            mFreqSeek.setText(Utils.formatFloat((mFreqSeek.getProgress() + 3) * 0.1F) + "s");
        }

        mFreqSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (index == 0) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + "%");
                } else if (index == 1) {
                    mFreqSeek.setText(Utils.formatFloat((mFreqSeek.getProgress() + 3) * 0.1F) + "s");
                } else if (index == 2) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + 2 + "s");
                } else if (index == 3) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + 50 + "%");
                } else if (index == 4) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + 50 + "%");
                } else if (index == 5) {
                    mFreqSeek.setText(Utils.formatFloat((mFreqSeek.getProgress() + 3) * 0.1F) + "s");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Slider drags reach mBean only when the finger lifts. In modes 0 to 4 the stored
                // value uses the same offset as the label, e.g. in pulse mode position 7 stores
                // freq 10, shown as 1.0s.
                if (index == 0) {
                    mBean.maxPower = seekBar.getProgress();
                } else if (index == 1) {
                    mBean.freq = mFreqSeek.getProgress() + 3;
                } else if (index == 2) {
                    mBean.freq = mFreqSeek.getProgress() + 2;
                } else if (index == 3) {
                    mBean.maxPower = mFreqSeek.getProgress() + 50;
                } else if (index == 4) {
                    mBean.maxPower = mFreqSeek.getProgress() + 50;
                } else if (index == 5) {
                    mBean.maxPower = mFreqSeek.getProgress() + 3;
                }
            }
        });
        mAddImg = findViewById(R.id.yisun_wave_make_timer_add_img);
        mMinusImg = findViewById(R.id.yisun_wave_make_timer_plus_img);
        mTimeLineLayout = findViewById(R.id.yisun_wave_make_timer_time_line_relative);
        mOperationBtn = findViewById(R.id.yisun_wave_make_timer_operation_btn);
        mWaveMakeImg = findViewById(R.id.yisun_wave_make_timer_wave_img);
        mFrequencyView = findViewById(R.id.yisun_wave_make_timer_frqrenaly_layout);
        mModeTxt = findViewById(R.id.yisun_wave_make_timer_mode_txt);
        mPreImg = findViewById(R.id.yisun_wave_make_timer_mode_pre_img);
        mNextImg = findViewById(R.id.yisun_wave_make_timer_mode_next_img);
        mRangeSeekBarLayout = findViewById(R.id.yisun_wave_make_timer_range_seekbar_layout);
        // The three range bars are created once with 20 and 100 and swapped into
        // mRangeSeekBarLayout by mode, so each keeps its own selection while detached.
        mPulseSeekBar = new RangeSeekBar<Integer>(20, 100, this);
        mPulseSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // handle changed range values
                Log.i(TAG, "mPulseSeekBar.range: MIN=" + minValue + ", MAX=" + maxValue);
                mPulseSeekBar.setTextColor();
                // Each range bar's listener copies its selected pair straight into mBean,
                // overwriting whatever power the slider gave it.
                mBean.maxPower = maxValue;
                mBean.minPower = minValue;
            }
        });

        mGyreSeekBar = new RangeSeekBar<Integer>(20, 100, this);
        mGyreSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // handle changed range values
                Log.i(TAG, "mGyreSeekBar.range: MIN=" + minValue + ", MAX=" + maxValue);
                mGyreSeekBar.setTextColor();
                mBean.maxPower = maxValue;
                mBean.minPower = minValue;
            }
        });
        mRandomSeekBar = new RangeSeekBar<Integer>(20, 100, this);
        mRandomSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // handle changed range values
                Log.i(TAG, "mRandomSeekBar.range: MIN=" + minValue + ", MAX=" + maxValue);
                mRandomSeekBar.setTextColor();
                mBean.maxPower = maxValue;
                mBean.minPower = minValue;
            }
        });

        // Cycles the mode backwards, constant to random to tidal to nutrient to gyre to pulse and
        // back to constant, by comparing the mode label with string resources, so the label text
        // is what decides the current mode. Each branch saves the outgoing mode's slider position,
        // sets the incoming mode's slider maximum, end labels and image, restores its saved
        // position and writes its mode and freq or power into mBean.
        mPreImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mModeTxt.getText().toString().equals(getResources().getString(R.string.yisun_wave_make_constant_wave))) {//如果当前选中的是长浪
                    index = 5;
                    mModeTxt.setText(R.string.yisun_wave_make_random_mode);
                    mFreqText.setText(R.string.yisun_dc_dump_frqrenaly);
                    mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_luanliu);
                    mRangeView.setVisibility(View.VISIBLE);
                    // The holder keeps one range bar at a time; it is emptied before adding
                    // because a view that still has a parent cannot be added again.
                    mRangeSeekBarLayout.removeAllViews();
                    mRangeSeekBarLayout.addView(mRandomSeekBar);
                    mConstantProgress = mFreqSeek.getProgress();
                    mFreqMinTxt.setText("0.3s");
                    mFreqMaxTxt.setText("2s");
                    mFreqSeek.setMax(17);
                    mBean.mode = 5;
                    mBean.freq = mFreqSeek.getProgress() + 3;
                    mFreqSeek.setProgress(mRandomProgress);
                    // Random mode takes its power range from its range bar's current selection
                    // rather than from the frequency slider.
                    mBean.maxPower = mRandomSeekBar.getSelectedMaxValue();
                    mBean.minPower = mRandomSeekBar.getSelectedMinValue();
                } else if (mModeTxt.getText().toString().equals(getResources().getString(R.string.yisun_wave_make_pulse_wave))) {//如果当前选中的是脉冲
                    index = 0;
                    mModeTxt.setText(R.string.yisun_wave_make_constant_wave);
                    mFreqText.setText(R.string.yisun_wave_make_max_power);
                    mWaveMakeImg.setImageResource(R.drawable.yisun_wave_constant_wave_img);
                    // Constant, nutrient and tidal hide the range area and take their power from
                    // the single slider.
                    mRangeView.setVisibility(View.GONE);
                    mPulseFreqProgress = mFreqSeek.getProgress();
                    mFreqMinTxt.setText("0%");
                    mFreqMaxTxt.setText("100%");
                    mBean.mode = 0;
                    mBean.freq = 0;
                    // The maximum is set before the saved position is restored, because SeekBar
                    // clamps progress to its maximum; e.g. a saved constant position of 60 would
                    // stop at 17, the outgoing pulse maximum.
                    mFreqSeek.setMax(100);

                    mFreqSeek.setProgress(mConstantProgress);
                    mBean.maxPower = mFreqSeek.getProgress();
                } else if (mModeTxt.getText().toString().equals(getResources().getString(R.string.yisun_wave_make_gyre_wave))) {//如果当前选中的是回旋
                    index = 1;
                    mModeTxt.setText(R.string.yisun_wave_make_pulse_wave);
                    mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_pulse_wave_img);
                    mRangeView.setVisibility(View.VISIBLE);
                    mRangeSeekBarLayout.removeAllViews();
                    mRangeSeekBarLayout.addView(mPulseSeekBar);

                    mFreqText.setText(R.string.yisun_dc_dump_frqrenaly);
                    mGyreFreqProgress = mFreqSeek.getProgress();
                    mFreqMinTxt.setText("0.3s");
                    mFreqMaxTxt.setText("2s");
                    mFreqSeek.setMax(17);

                    mFreqSeek.setProgress(mPulseFreqProgress);
                    mBean.mode = 1;
                    mBean.freq = mFreqSeek.getProgress() + 3;
                } else if (mModeTxt.getText().toString().equals(getResources().getString(R.string.yisun_wave_make_nutrient_transport))) {//如果当前选中的是营养运输模式
                    index = 2;
                    mModeTxt.setText(R.string.yisun_wave_make_gyre_wave);
                    mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_gyre_mode_img);
                    mRangeView.setVisibility(View.VISIBLE);
                    mRangeSeekBarLayout.removeAllViews();
                    mRangeSeekBarLayout.addView(mGyreSeekBar);

                    mFreqText.setText(R.string.yisun_dc_dump_frqrenaly);
                    mNutrientFreqProgress = mFreqSeek.getProgress();
                    mFreqMinTxt.setText("2s");
                    mFreqMaxTxt.setText("30s");
                    mFreqSeek.setMax(28);

                    mFreqSeek.setProgress(mGyreFreqProgress);
                    mBean.mode = 2;
                    mBean.freq = mFreqSeek.getProgress() + 2;
                } else if (mModeTxt.getText().toString().equals(getResources().getString(R.string.yisun_wave_make_tidal_swell))) {//当前选中的是潮汐模式
                    index = 3;
                    mModeTxt.setText(R.string.yisun_wave_make_nutrient_transport);
                    mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_nutrient_transport_img);
                    mFreqText.setText(R.string.yisun_wave_make_max_power);
                    mRangeView.setVisibility(View.GONE);
                    mTidalFrqProgress = mFreqSeek.getProgress();
                    mFreqMinTxt.setText("50%");
                    mFreqMaxTxt.setText("100%");
                    mFreqSeek.setMax(50);

                    mFreqSeek.setProgress(mNutrientFreqProgress);
                    mBean.maxPower = (mFreqSeek.getProgress() + 50);
                    mBean.mode = 3;
                    mBean.freq = 0;

                } else if (mModeTxt.getText().toString().equals(getResources().getString(R.string.yisun_wave_make_random_mode))) {
                    index = 4;
                    mModeTxt.setText(R.string.yisun_wave_make_tidal_swell);
                    mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_tidal_swell_img);
                    mFreqText.setText(R.string.yisun_wave_make_max_power);
                    mRangeView.setVisibility(View.GONE);
                    mRandomProgress = mFreqSeek.getProgress();
                    mFreqMinTxt.setText("50%");
                    mFreqMaxTxt.setText("100%");
                    mFreqSeek.setMax(50);

                    mFreqSeek.setProgress(mTidalFrqProgress);
                    mBean.maxPower = mFreqSeek.getProgress() + 50;
                    mBean.mode = 4;
                    mBean.freq = 0;
                }
                // The label is rewritten here because SeekBar sends no progress callback when the
                // restored position equals the current one, which would leave the previous mode's
                // formula on screen.
                if (index == 0) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + "%");
                } else if (index == 1) {
                    mFreqSeek.setText(Utils.formatFloat((mFreqSeek.getProgress() + 3) * 0.1F) + "s");
                } else if (index == 2) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + 2 + "s");
                } else if (index == 3) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + 50 + "%");
                } else if (index == 4) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + 50 + "%");
                } else if (index == 5) {
                    mFreqSeek.setText(Utils.formatFloat((mFreqSeek.getProgress() + 3) * 0.1F) + "s");
                }
            }
        });
        // Cycles the mode forwards, constant to pulse to gyre to nutrient to tidal to random and
        // back to constant, with the same save, relabel and restore steps as the backward button.
        mNextImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mModeTxt.getText().toString().equals(getResources().getString(R.string.yisun_wave_make_constant_wave))) {//如果当前选中的是长浪
                    index = 1;
                    mModeTxt.setText(R.string.yisun_wave_make_pulse_wave);
                    mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_pulse_wave_img);
                    mRangeView.setVisibility(View.VISIBLE);
                    mRangeSeekBarLayout.removeAllViews();
                    mRangeSeekBarLayout.addView(mPulseSeekBar);

                    mFreqText.setText(R.string.yisun_dc_dump_frqrenaly);
                    mConstantProgress = mFreqSeek.getProgress();
                    mFreqMinTxt.setText("0.3s");
                    mFreqMaxTxt.setText("2s");
                    mFreqSeek.setMax(17);

                    mFreqSeek.setProgress(mPulseFreqProgress);
                    mBean.mode = 1;
                    mBean.freq = mFreqSeek.getProgress() + 3;
                } else if (mModeTxt.getText().toString().equals(getResources().getString(R.string.yisun_wave_make_pulse_wave))) {//如果当前选中的是脉冲
                    index = 2;
                    mModeTxt.setText(R.string.yisun_wave_make_gyre_wave);
                    mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_gyre_mode_img);
                    mRangeView.setVisibility(View.VISIBLE);
                    mRangeSeekBarLayout.removeAllViews();
                    mRangeSeekBarLayout.addView(mGyreSeekBar);
                    mPulseFreqProgress = mFreqSeek.getProgress();

                    mFreqText.setText(R.string.yisun_dc_dump_frqrenaly);
                    mFreqMinTxt.setText("2s");
                    mFreqMaxTxt.setText("30s");
                    mFreqSeek.setMax(28);

                    mFreqSeek.setProgress(mGyreFreqProgress);
                    mBean.mode = 2;
                    mBean.freq = mFreqSeek.getProgress() + 2;
                } else if (mModeTxt.getText().toString().equals(getResources().getString(R.string.yisun_wave_make_gyre_wave))) {//如果当前选中的是回旋
                    index = 3;
                    mModeTxt.setText(R.string.yisun_wave_make_nutrient_transport);
                    mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_nutrient_transport_img);
                    mRangeView.setVisibility(View.GONE);
                    mGyreFreqProgress = mFreqSeek.getProgress();
                    mFreqText.setText(R.string.yisun_wave_make_max_power);
                    mFreqMinTxt.setText("50%");
                    mFreqMaxTxt.setText("100%");
                    // Nutrient and tidal positions run from 0 to 50 and are stored as power 50 to
                    // 100; e.g. position 30 gives maxPower 80.
                    mFreqSeek.setMax(50);

                    mFreqSeek.setProgress(mNutrientFreqProgress);
                    mBean.maxPower = (mFreqSeek.getProgress() + 50);
                    mBean.mode = 3;
                } else if (mModeTxt.getText().toString().equals(getResources().getString(R.string.yisun_wave_make_nutrient_transport))) {//如果当前选中的是营养模式
                    index = 4;
                    mModeTxt.setText(R.string.yisun_wave_make_tidal_swell);
                    mFreqText.setText(R.string.yisun_wave_make_max_power);
                    mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_tidal_swell_img);
                    mRangeView.setVisibility(View.GONE);
                    mNutrientFreqProgress = mFreqSeek.getProgress();
                    mFreqMinTxt.setText("50%");
                    mFreqMaxTxt.setText("100%");
                    mFreqSeek.setMax(50);

                    mFreqSeek.setProgress(mTidalFrqProgress);
                    mBean.maxPower = (mFreqSeek.getProgress() + 50);
                    mBean.mode = 4;
                } else if (mModeTxt.getText().toString().equals(getResources().getString(R.string.yisun_wave_make_tidal_swell))) {//如果当前选中的是潮汐模式
                    index = 5;
                    mModeTxt.setText(R.string.yisun_wave_make_random_mode);
                    mFreqText.setText(R.string.yisun_dc_dump_frqrenaly);
                    mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_luanliu);
                    mRangeView.setVisibility(View.VISIBLE);
                    mRangeSeekBarLayout.removeAllViews();
                    mRangeSeekBarLayout.addView(mRandomSeekBar);

                    mTidalFrqProgress = mFreqSeek.getProgress();
                    mFreqMinTxt.setText("0.3s");
                    mFreqMaxTxt.setText("2s");
                    mFreqSeek.setMax(17);
                    mBean.mode = 5;
                    mBean.freq = mFreqSeek.getProgress() + 3;
                    mFreqSeek.setProgress(mRandomProgress);
                    mBean.maxPower = mRandomSeekBar.getSelectedMaxValue();
                    mBean.minPower = mRandomSeekBar.getSelectedMinValue();

                } else if (mModeTxt.getText().toString().equals(getResources().getString(R.string.yisun_wave_make_random_mode))) {//随机模式
                    index = 0;
                    mModeTxt.setText(R.string.yisun_wave_make_constant_wave);
                    mFreqText.setText(R.string.yisun_wave_make_max_power);
                    mWaveMakeImg.setImageResource(R.drawable.yisun_wave_constant_wave_img);
                    mRangeView.setVisibility(View.GONE);
                    mRandomProgress = mFreqSeek.getProgress();
                    mFreqMinTxt.setText("0%");
                    mFreqMaxTxt.setText("100%");
                    mBean.mode = 0;
                    mBean.freq = 0;
                    mFreqSeek.setMax(100);

                    mFreqSeek.setProgress(mConstantProgress);
                    mBean.maxPower = mFreqSeek.getProgress();
                }
                if (index == 0) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + "%");
                } else if (index == 1) {
                    mFreqSeek.setText(Utils.formatFloat((mFreqSeek.getProgress() + 3) * 0.1F) + "s");
                } else if (index == 2) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + 2 + "s");
                } else if (index == 3) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + 50 + "%");
                } else if (index == 4) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + 50 + "%");
                } else if (index == 5) {
                    mFreqSeek.setText(Utils.formatFloat((mFreqSeek.getProgress() + 3) * 0.1F) + "s");
                }
            }
        });
        // Sends the whole timeBeans list to every device in mBeanList; for a device whose isSync
        // and isFirst are both 0 the send is posted on mHandler 1500 ms later, while the others
        // are sent at once.
        mOperationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (YisunBleBean bean : mBeanList) {
                    if (bean.getIsSync() == 0 && bean.getIsFirst() == 0) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppProtocol.sendWaveMakeTimeCommand(bean.getAddress(), timeBeans, true);
                            }
                        }, 1500);
                    } else {
                        AppProtocol.sendWaveMakeTimeCommand(bean.getAddress(), timeBeans, true);
                    }
                }

            }
        });

        mAddImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Eight matches the number of slot keys the loader and the device read use.
                if (timeBeans.size() >= 8) {//最大只能8个
                    Log.i(TAG, "timebean size is 8");
                    return;
                }

                // Clearing the selection makes the dialog's save append a new bar and segment
                // instead of replacing one.
                mSelectIndex = -1;
                // Proposes a two-hour segment starting at the latest end time, or at 00:00 when
                // none is stored. "07:05" gives 07:05 to 09:05; "22:10" gives 22:10 to 23:10,
                // since the end hour is capped at 23. Minutes carry over and both parts are
                // zero-padded.
                String startTime = sp.getString(LAST_END_TIME, "00:00");
                String[] start = startTime.split(":");
                int startHour = Integer.parseInt(start[0]);//上一次的结束时间
                int startMin = Integer.parseInt(start[1]);//上一次的结束时间
                startHour = startHour + 2;//用户期望的结束时间
                if (startHour >= 23) {
                    startHour = 23;
                }
                String endHour, endMin;
                if (startHour < 10) {
                    endHour = "0" + startHour;
                } else {
                    endHour = String.valueOf(startHour);
                }
                if (startMin < 10) {
                    endMin = "0" + startMin;
                } else {
                    endMin = String.valueOf(startMin);
                }
                String endTime = endHour + ":" + endMin;
                initDialog(startTime, endTime, false);
            }
        });
        mMinusImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "mSelectIndex = " + mSelectIndex);
                // With no selection, the last bar and the last segment are removed. The removed
                // selection is cleared, and saveData then stores the rest under _1 to _n.
                if (mSelectIndex == -1) {//没选中
                    if (mTimeLineLayout.getChildCount() > 0) {
                        mTimeLineLayout.removeViewAt(mTimeLineLayout.getChildCount() - 1);
                    }
                    if (timeBeans.size() > 0) {
                        timeBeans.remove(timeBeans.size() - 1);
                    }
                } else {
                    // A selection inside the bar count removes that segment and its bar together
                    // and clears the selection; an index past the last bar falls back to removing
                    // the last one.
                    if (mTimeLineLayout.getChildCount() > mSelectIndex) {
                        if (timeBeans.size() > 0) {
                            timeBeans.remove(mSelectIndex);
                        }
                        mTimeLineLayout.removeViewAt(mSelectIndex);
                        mSelectIndex = -1;
                        mSelectBean = null;
                    } else {
                        if (mTimeLineLayout.getChildCount() > 0) {
                            mTimeLineLayout.removeViewAt(mTimeLineLayout.getChildCount() - 1);
                        }
                        if (timeBeans.size() > 0) {
                            timeBeans.remove(timeBeans.size() - 1);
                        }
                    }
                }
                saveData();
                // LAST_END_TIME follows the end of the list's last segment after the removal, or
                // is dropped so the next add starts again at 00:00.
                if (timeBeans.size() > 0) {
                    edit.putString(LAST_END_TIME, timeBeans.get(timeBeans.size() - 1).endTime);
                } else {
                    edit.remove(LAST_END_TIME);
                }
                edit.commit();
            }
        });
        findViewById(R.id.yisun_wave_make_timer_bean_save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rewrites the selected segment's mode settings from the controls as they stand
                // and keeps its times, then stores every slot. bean and mSelectBean are the same
                // object, so the changes are already in timeBeans; the remove and reinsert at
                // mSelectIndex leave it at its old position.
                if (mSelectBean != null && mSelectIndex >= 0) {
                    YisunWaveMakeTimeBean bean = mSelectBean;
                    String currentModeTxt = mModeTxt.getText().toString();
                    // Stored values use the label offsets: pulse and random freq = position + 3,
                    // gyre freq = position + 2, nutrient and tidal maxPower = position + 50; modes
                    // without a range bar store minPower 0.
                    if (getResources().getString(R.string.yisun_wave_make_constant_wave).equals(currentModeTxt)) {
                        bean.mode = 0;
                        bean.freq = 0;
                        bean.minPower = 0;
                        bean.maxPower = mFreqSeek.getProgress();
                    } else if (getResources().getString(R.string.yisun_wave_make_pulse_wave).equals(currentModeTxt)) {
                        bean.mode = 1;
                        bean.freq = mFreqSeek.getProgress() + 3;
                        bean.minPower = mPulseSeekBar.getSelectedMinValue();
                        bean.maxPower = mPulseSeekBar.getSelectedMaxValue();
                    } else if (getResources().getString(R.string.yisun_wave_make_gyre_wave).equals(currentModeTxt)) {
                        bean.mode = 2;
                        bean.freq = mFreqSeek.getProgress() + 2;
                        bean.minPower = mGyreSeekBar.getSelectedMinValue();
                        bean.maxPower = mGyreSeekBar.getSelectedMaxValue();
                    } else if (getResources().getString(R.string.yisun_wave_make_nutrient_transport).equals(currentModeTxt)) {
                        bean.mode = 3;
                        bean.freq = 0;
                        bean.minPower = 0;
                        bean.maxPower = mFreqSeek.getProgress() + 50;
                    } else if (getResources().getString(R.string.yisun_wave_make_tidal_swell).equals(currentModeTxt)) {
                        bean.mode = 4;
                        bean.freq = 0;
                        bean.minPower = 0;
                        bean.maxPower = mFreqSeek.getProgress() + 50;
                    } else if (getResources().getString(R.string.yisun_wave_make_random_mode).equals(currentModeTxt)) {
                        bean.mode = 5;
                        bean.freq = mFreqSeek.getProgress() + 3;
                        bean.minPower = mRandomSeekBar.getSelectedMinValue();
                        bean.maxPower = mRandomSeekBar.getSelectedMaxValue();
                    }
                    if (!TextUtils.isEmpty(mSelectBean.startTime)) {
                        bean.startTime = mSelectBean.startTime;
                        bean.endTime = mSelectBean.endTime;
                    }
                    Log.i(TAG, "save timebean mBean.mode = " + mBean.mode);
                    StringBuilder timeSetBean = new StringBuilder();
                    timeSetBean.append(mSelectBean.mode).append(",").append(mSelectBean.startTime).append(",").append(mSelectBean.endTime).append(",").append(mSelectBean.maxPower).append(",").append(mSelectBean.minPower).append(",").append(mSelectBean.freq);
                    Log.i(TAG, "timeSetBean1.toString() = " + timeSetBean.toString());
                    timeBeans.remove(mSelectBean);
                    Log.i(TAG, "timeBean.size.before = " + timeBeans.size());
                    // The index becomes the count of the other segments plus one, e.g. 4 in a
                    // schedule of four.
                    bean.index = timeBeans.size() + 1;
                    timeSetBean = new StringBuilder();
                    timeSetBean.append(bean.mode).append(",").append(bean.startTime).append(",").append(bean.endTime).append(",").append(bean.maxPower).append(",").append(bean.minPower).append(",").append(bean.freq);
                    Log.i(TAG, "timeSetBean2.toString() = " + timeSetBean.toString());
                    timeBeans.add(mSelectIndex, bean);
                    Log.i(TAG, "timeBean.size.after = " + timeBeans.size());
                    // Clears the slot keys from _2 upwards before rewriting; slot _1 is
                    // overwritten below, as a selection means the list holds at least one segment.
                    for (int i = 1; i < 9; i++) {//先全部删除，然后在赋值
                        edit.remove(WAVE_MAKE_TIME_INDEX + "_" + (i + 1));
                        edit.commit();
                    }
                    // Writes the segments in list order as slot _1 onwards, in the comma form the
                    // loader splits.
                    for (int i = 0; i < timeBeans.size(); i++) {
                        timeSetBean = new StringBuilder();
                        YisunWaveMakeTimeBean timeBean = timeBeans.get(i);
                        timeSetBean.append(timeBean.mode).append(",").append(timeBean.startTime).append(",").append(timeBean.endTime).append(",").append(timeBean.maxPower).append(",").append(timeBean.minPower).append(",").append(timeBean.freq);
                        Log.i(TAG, "timeSetBean.toString() = " + timeSetBean.toString());
                        edit.putString(WAVE_MAKE_TIME_INDEX + "_" + (i + 1), timeSetBean.toString());
                        edit.commit();
                    }
                    ToastUtil.showToast(R.string.yisun_wave_make_time_save_success);
                } else {
                    Log.i(TAG, "no select any one");
                    ToastUtil.showToast(R.string.yisun_wave_make_time_choose_title);
                }
            }
        });

        ArrayList<String> timeBeanStrings = new ArrayList<>();
        // Reads slots _1 to _8 and skips empty ones, so gaps close up: if only slots 1 and 3 are
        // stored they load as two consecutive segments.
        for (int i = 1; i < 9; i++) {
            Log.i(TAG, "timeBeanString.i = " + i);
            String timeBeanString = sp.getString(WAVE_MAKE_TIME_INDEX + "_" + i, "");
            Log.i(TAG, "timeBeanString = " + timeBeanString);
            if (!TextUtils.isEmpty(timeBeanString)) {
                timeBeanStrings.add(timeBeanString);
            }
        }
        Log.i(TAG, "timeBeanString.size = " + timeBeanStrings.size());
        timeBeans.clear();
        if (timeBeanStrings.size() > 0) {
            for (String timeBeanString : timeBeanStrings) {
                Log.i(TAG, "timeBeanString = " + timeBeanString);
                if (!TextUtils.isEmpty(timeBeanString)) {
                    // Fields are split by commas in the order the savers write them; a slot with
                    // an empty start or end time is not added.
                    String[] times = timeBeanString.split(",");
                    YisunWaveMakeTimeBean bean = new YisunWaveMakeTimeBean();
                    bean.mode = Integer.valueOf(times[0]);
                    bean.startTime = times[1];
                    if (!TextUtils.isEmpty(bean.startTime)) {
                        bean.endTime = times[2];
                        if (!TextUtils.isEmpty(bean.endTime)) {
                            bean.maxPower = Integer.valueOf(times[3]);
                            bean.minPower = Integer.valueOf(times[4]);
                            bean.freq = Integer.valueOf(times[5]);
                            timeBeans.add(bean);
                            // Every loaded segment calls refreshView, which sorts timeBeans by
                            // start time and rebuilds all bars; mTimeLineWidth is still 0 at this
                            // point, so the bars have no width until the delayed redraw.
                            refreshView(0);
                        }
                    }
                }
            }
        }
        // The listener stays registered, so the stored size follows every later layout pass as
        // well as the first.
        mTimeLineLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mTimeLineWidth = mTimeLineLayout.getWidth();
                Log.i(TAG, "mTimeLineWidth = " + mTimeLineWidth);
                mTimeLineHeight = mTimeLineLayout.getHeight();
            }
        });

        // Created on the main thread in onCreate, so it runs on the main looper. Message 0 carries
        // one slot read from the device; message 1 redraws the timeline and loads segment 0 into
        // the controls.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        mWaveMakeBean = (YisunWaveMakeTimeBean) msg.obj;
                        // Slot 1 begins a new read, so results gathered by an earlier read are
                        // dropped.
                        if (mWaveMakeBean.index == 1) {
                            timeBeansRead.clear();
                        }
                        // A blank slot (no start or end time, as a send pads the schedule) is no
                        // segment.
                        if (!TextUtils.isEmpty(mWaveMakeBean.startTime) && !TextUtils.isEmpty(mWaveMakeBean.endTime)) {
                            timeBeansRead.add(mWaveMakeBean);
                        }
                        // Slot 8 ends the read: the gathered list becomes the schedule, is written
                        // to the slot keys and redrawn. Any other slot sends one more read request
                        // to the first connected device, so each reply prompts the next request
                        // until slot 8 arrives.
                        if (mWaveMakeBean.index == 8) {//读取结束
                            timeBeans = timeBeansRead;
                            saveData();
                            refreshView(0);
                        } else {
                            List<BleDevice> devices = Ble.getInstance().getConnetedDevices();
                            Log.i(TAG, "devices = " + devices);
                            if (devices != null && devices.size() > 0) {
                                AppProtocol.readWaveMakeTimeCommand(devices.get(0).getBleAddress());
                            }
                        }


                        break;
                    case 1:
                        refreshView(0);
                        break;
                }
            }
        };
        // The redraw comes one second in, after the first layout has normally stored
        // mTimeLineWidth, giving the loaded bars their real size; the device read starts one
        // second after that.
        mHandler.sendEmptyMessageDelayed(1, 1000);
        mHandler.postDelayed(new Runnable() {//延时读取数据
            @Override
            public void run() {
                // Reads from the first device the BLE library reports as connected, not from
                // mBeanList, and sends nothing when none is connected.
                List<BleDevice> devices = Ble.getInstance().getConnetedDevices();
                Log.i(TAG, "Runnable.devices = " + devices);
                if (devices != null && devices.size() > 0) {
                    AppProtocol.readWaveMakeTimeCommand(devices.get(0).getBleAddress());
                }
            }
        }, 2000);

    }

    /**
     * Stores the schedule under the preference keys _1 to _n, where n is the number of segments,
     * and removes the keys above n.
     */
    private void saveData() {
        // Removes the keys above the segment count first; e.g. with three segments _4 to _8 are
        // removed and _1 to _3 are then written.
        for (int i = timeBeans.size(); i < 8; i++) {
            edit.remove(WAVE_MAKE_TIME_INDEX + "_" + (i + 1));
            edit.commit();
        }
        for (int i = 0; i < timeBeans.size(); i++) {
            YisunWaveMakeTimeBean bean = timeBeans.get(i);
            // A segment whose index is -1 is not written, so its slot key keeps whatever value it
            // held before.
            if (bean.index != -1) {
                StringBuilder timeSetBean = new StringBuilder();
                timeSetBean.append(bean.mode).append(",").append(bean.startTime).append(",").append(bean.endTime).append(",").append(bean.maxPower).append(",").append(bean.minPower).append(",").append(bean.freq);
                edit.putString(WAVE_MAKE_TIME_INDEX + "_" + (i + 1), timeSetBean.toString());
                edit.commit();
            }
        }
    }

    /**
     * Shows the time dialog for adding a segment (isEdit false) or for editing the one at
     * mSelectIndex (isEdit true). startTime and endTime must be HH:mm, since they are split and
     * parsed to seed the pickers; save builds a bar and a segment from the chosen times and the
     * mode controls.
     */
    private void initDialog(final String startTime, final String endTime, final boolean isEdit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.time_pick_layout, null);
        mStartTimeTxt = view.findViewById(R.id.yisun_wave_make_timer_start_time);
        mEndTimeTxt = view.findViewById(R.id.yisun_wave_make_timer_end_time);

        mSaveBtn = view.findViewById(R.id.yisun_wave_make_timer_save_btn);
        view.findViewById(R.id.yisun_wave_make_timer_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTimeDialog.dismiss();
            }
        });
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When Utils.timeIsNormal rejects the two texts, only an alert is shown and the
                // time dialog stays open.
                if (!Utils.timeIsNormal(mStartTimeTxt, mEndTimeTxt)) {
                    AlertDialog dialog = new AlertDialog.Builder(YisunWaveMakeTimerActivity.this).setMessage(R.string.yisun_dialog_content_end_time).setPositiveButton(R.string.btn_sure, null).create();
                    dialog.show();
                } else {
                    final View view = new View(YisunWaveMakeTimerActivity.this);

                    view.setBackground(getDrawable(R.drawable.yisun_wave_make_time_view_bg));
                    // Pixels per minute of the day; e.g. a 720-pixel timeline gives 0.5.
                    float perWidth = (mTimeLineWidth / (24 * 60f));
                    String startTime = mStartTimeTxt.getText().toString();
                    String endTime = mEndTimeTxt.getText().toString();

                    mStartTime = startTime;
                    mEndTime = endTime;
                    if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                        String[] start = startTime.split(":");
                        String[] end = endTime.split(":");
                        int endHour = Integer.parseInt(end[0]);
                        int endMin = Integer.parseInt(end[1]);
                        int startHour = Integer.parseInt(start[0]);
                        int startMin = Integer.parseInt(start[1]);
                        // Left margin is the start in minutes times the scale; width is the
                        // duration in minutes times the scale. For 08:30 to 10:15 the start is 510
                        // minutes; 15 is below 30, so an hour is borrowed, 15 + 60 - 30 = 45 with
                        // end hour 9, and 45 + 60 = 105 minutes. At 0.5 pixels a minute that gives
                        // margin 255 and width 52.
                        int leftPer = startHour * 60 + startMin;
                        int per = 0;
                        if (endMin >= startMin) {
                            per = endMin - startMin;
                        } else {
                            per = endMin + 60 - startMin;
                            endHour = endHour - 1;
                        }
                        per = per + ((endHour - startHour) * 60);
                        int width = (int) (per * perWidth);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, mTimeLineHeight);
                        params.leftMargin = (int) (leftPer * perWidth);
                        count++;
                        view.setLayoutParams(params);
                        // The bar looks up its own child index when clicked, so the selection
                        // stays correct after earlier bars are removed or rebuilt.
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mSelectIndex = mTimeLineLayout.indexOfChild(view);
                                Log.i(TAG, "mSelectIndex = " + mSelectIndex);
                                refreshClickView(mSelectIndex);
                            }
                        });
                        // When editing, the old bar at mSelectIndex is replaced in place. When
                        // adding, mSelectIndex is -1, so nothing is removed and addView with index
                        // -1 appends the bar at the end.
                        if (mTimeLineLayout.getChildCount() > mSelectIndex && mSelectIndex >= 0) {
                            mTimeLineLayout.removeViewAt(mSelectIndex);
                        }
                        if (mSelectIndex < mTimeLineLayout.getChildCount()) {
                            mTimeLineLayout.addView(view, mSelectIndex);
                        } else {
                            mTimeLineLayout.addView(view);
                        }

                        mTimeDialog.dismiss();
                        YisunWaveMakeTimeBean bean = new YisunWaveMakeTimeBean();

                        // The segment takes its mode and values from the controls at the moment of
                        // saving, with the label offsets; e.g. gyre position 8 stores freq 10,
                        // shown as 10s.
                        String currentModeTxt = mModeTxt.getText().toString();
                        if (getResources().getString(R.string.yisun_wave_make_constant_wave).equals(currentModeTxt)) {
                            bean.mode = 0;
                            bean.freq = 0;
                            bean.minPower = 0;
                            bean.maxPower = mFreqSeek.getProgress();
                        } else if (getResources().getString(R.string.yisun_wave_make_pulse_wave).equals(currentModeTxt)) {
                            bean.mode = 1;
                            bean.freq = mFreqSeek.getProgress() + 3;
                            bean.minPower = mPulseSeekBar.getSelectedMinValue();
                            bean.maxPower = mPulseSeekBar.getSelectedMaxValue();
                        } else if (getResources().getString(R.string.yisun_wave_make_gyre_wave).equals(currentModeTxt)) {
                            bean.mode = 2;
                            bean.freq = mFreqSeek.getProgress() + 2;
                            bean.minPower = mGyreSeekBar.getSelectedMinValue();
                            bean.maxPower = mGyreSeekBar.getSelectedMaxValue();
                        } else if (getResources().getString(R.string.yisun_wave_make_nutrient_transport).equals(currentModeTxt)) {
                            bean.mode = 3;
                            bean.freq = 0;
                            bean.minPower = 0;
                            bean.maxPower = mFreqSeek.getProgress() + 50;
                        } else if (getResources().getString(R.string.yisun_wave_make_tidal_swell).equals(currentModeTxt)) {
                            bean.mode = 4;
                            bean.freq = 0;
                            bean.minPower = 0;
                            bean.maxPower = mFreqSeek.getProgress() + 50;
                        } else if (getResources().getString(R.string.yisun_wave_make_random_mode).equals(currentModeTxt)) {
                            bean.mode = 5;
                            bean.freq = mFreqSeek.getProgress() + 3;
                            bean.minPower = mRandomSeekBar.getSelectedMinValue();
                            bean.maxPower = mRandomSeekBar.getSelectedMaxValue();
                        }
                        bean.startTime = mStartTime;
                        bean.endTime = mEndTime;
                        // In this dialog only a new segment is given an index, one past the
                        // current count; an edited one keeps whatever index a new bean starts
                        // with.
                        if (!isEdit) {
                            bean.index = timeBeans.size() + 1;
                        }
                        Log.i(TAG, "mSelectIndex = " + mSelectIndex);
                        // Editing swaps the new object in at the same position and makes it the
                        // selection, so a later press of the save button changes this object.
                        if (isEdit) {
                            timeBeans.remove(mSelectIndex);
                            timeBeans.add(mSelectIndex, bean);
                            mSelectBean = bean;
                        } else {
                            timeBeans.add(bean);
                        }
                        // LAST_END_TIME only moves forward: it is replaced when the new end is
                        // later or equal, or when none is stored. With 10:30 stored, an end of
                        // 10:45 replaces it and 10:15 does not. end[0] is parsed again because
                        // endHour may have been lowered by one in the minute borrow above.
                        String lastEndTime = sp.getString(LAST_END_TIME, "");
                        if (!TextUtils.isEmpty(lastEndTime)) {
                            String[] lastEndTimes = lastEndTime.split(":");
                            int lastEndHour = Integer.parseInt(lastEndTimes[0]);
                            int lastEndMin = Integer.parseInt(lastEndTimes[1]);
                            if (Integer.parseInt(end[0]) > lastEndHour) {
                                edit.putString(LAST_END_TIME, endTime);
                                edit.commit();
                            } else if (Integer.parseInt(end[0]) == lastEndHour) {
                                if (endMin >= lastEndMin) {
                                    edit.putString(LAST_END_TIME, endTime);
                                    edit.commit();
                                }
                            }
                        } else {
                            edit.putString(LAST_END_TIME, endTime);
                            edit.commit();
                        }

                        // Writes every segment to slots _1 onwards without touching higher keys;
                        // the list is not sorted here, so slot order is the order of adding until
                        // refreshView sorts it.
                        for (int i = 0; i < timeBeans.size(); i++) {
                            StringBuilder timeSetBean = new StringBuilder();
                            YisunWaveMakeTimeBean timeBean = timeBeans.get(i);
                            timeSetBean.append(timeBean.mode).append(",").append(timeBean.startTime).append(",").append(timeBean.endTime).append(",").append(timeBean.maxPower).append(",").append(timeBean.minPower).append(",").append(timeBean.freq);
                            edit.putString(WAVE_MAKE_TIME_INDEX + "_" + (i + 1), timeSetBean.toString());
                            edit.commit();
                        }
                    } else {
                        Log.i(TAG, "startTime = " + startTime + ",endTime = " + endTime);
                    }
                }
            }
        });
        // Seeds the dialog's texts; the pickers always open at these parsed values, not at times
        // picked later in the same dialog.
        mStartTimeTxt.setText(startTime);
        mEndTimeTxt.setText(endTime);
        final String[] start = startTime.split(":");
        final String[] end = endTime.split(":");
        final int endHour = Integer.parseInt(end[0]);
        final int endMin = Integer.parseInt(end[1]);
        final int startHour = Integer.parseInt(start[0]);
        final int startMin = Integer.parseInt(start[1]);
        view.findViewById(R.id.yisun_wave_make_start_time_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(YisunWaveMakeTimerActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // A new segment's start is raised to LAST_END_TIME with an alert; with
                        // 09:20 stored, picking 08:50 or 09:10 gives 09:20, while 09:40 is kept.
                        boolean isShouldShow = false;
                        if (!isEdit) {
                            String lastEndTime = sp.getString(LAST_END_TIME, "");
                            if (!TextUtils.isEmpty(lastEndTime)) {
                                String[] lastEndTimes = lastEndTime.split(":");
                                int endHour = Integer.parseInt(lastEndTimes[0]);
                                int endMin = Integer.parseInt(lastEndTimes[1]);
                                if (hourOfDay < endHour) {
                                    hourOfDay = endHour;
                                    minute = endMin;
                                    isShouldShow = true;
                                } else if (hourOfDay == endHour) {
                                    if (minute < endMin) {
                                        minute = endMin;
                                        isShouldShow = true;
                                    }
                                }
                                if (isShouldShow) {
                                    AlertDialog dialog = new AlertDialog.Builder(YisunWaveMakeTimerActivity.this).setMessage(R.string.yisun_dialog_content_start_time).setPositiveButton(R.string.btn_sure, null).create();
                                    dialog.show();
                                }
                            }
                        } else {
                            // When editing a segment after the first, the start is raised to the
                            // previous segment's end without an alert; the first segment gets no
                            // bound here at all, not even from the next segment.
                            if (mSelectIndex > 0) {
                                YisunWaveMakeTimeBean bean = timeBeans.get(mSelectIndex - 1);
                                String[] lastEndTimes = bean.endTime.split(":");
                                int endHour = Integer.parseInt(lastEndTimes[0]);
                                int endMin = Integer.parseInt(lastEndTimes[1]);
                                if (hourOfDay < endHour) {
                                    hourOfDay = endHour;
                                    minute = endMin;
                                } else if (hourOfDay == endHour) {
                                    if (minute < endMin) {
                                        minute = endMin;
                                    }
                                }
                                // When a later segment exists, the start is also kept no later
                                // than that segment's startTime.
                                if (mSelectIndex + 1 < timeBeans.size()) {
                                    YisunWaveMakeTimeBean startBean = timeBeans.get(mSelectIndex + 1);
                                    String[] lastEndTime = startBean.startTime.split(":");
                                    int startHour = Integer.parseInt(lastEndTime[0]);
                                    int startMin = Integer.parseInt(lastEndTime[1]);
                                    if (hourOfDay > startHour) {
                                        hourOfDay = startHour;
                                        minute = startMin;
                                    } else if (hourOfDay == startHour) {
                                        if (minute > startMin) {
                                            minute = startMin;
                                        }
                                    }
                                }
                            }
                        }

                        // The 24-hour picker's result is written back as hour and minute strings
                        // from Utils.getFormatInt, joined with a colon.
                        String hourString = Utils.getFormatInt(hourOfDay);
                        String minuteString = Utils.getFormatInt(minute);
                        mStartTimeTxt.setText(hourString + ":" + minuteString);
                    }
                }, startHour, startMin, true).show();
            }
        });
        view.findViewById(R.id.yisun_wave_make_end_time_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(YisunWaveMakeTimerActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        boolean isShouldShow = false;
                        // The end is kept no earlier than the start now shown in the dialog, with
                        // an alert; e.g. start 14:30 and a picked 14:10 give 14:30. An end equal
                        // to the start passes this check.
                        String[] start = mStartTimeTxt.getText().toString().split(":");
                        int startHour = Integer.parseInt(start[0]);
                        int startMin = Integer.parseInt(start[1]);
                        if (hourOfDay < startHour) {
                            hourOfDay = startHour;
                            minute = startMin;
                            isShouldShow = true;
                        } else if (hourOfDay == startHour) {
                            if (minute < startMin) {
                                minute = startMin;
                                isShouldShow = true;
                            }
                        }
                        if (isShouldShow) {
                            AlertDialog dialog = new AlertDialog.Builder(YisunWaveMakeTimerActivity.this).setMessage(R.string.yisun_dialog_content_end_time).setPositiveButton(R.string.btn_sure, null).create();
                            dialog.show();
                        }
                        // When editing, the end is also kept no later than the startTime of the
                        // segment after it.
                        if (isEdit) {
                            if (mSelectIndex + 1 < timeBeans.size()) {
                                YisunWaveMakeTimeBean startBean = timeBeans.get(mSelectIndex + 1);
                                String[] lastEndTime = startBean.startTime.split(":");
                                int lastStartHour = Integer.parseInt(lastEndTime[0]);
                                int lastStartMin = Integer.parseInt(lastEndTime[1]);
                                if (hourOfDay > lastStartHour) {
                                    hourOfDay = lastStartHour;
                                    minute = lastStartMin;
                                } else if (hourOfDay == lastStartHour) {
                                    if (minute > lastStartMin) {
                                        minute = lastStartMin;
                                    }
                                }
                            }
                        }
                        String hourString = Utils.getFormatInt(hourOfDay);
                        String minuteString = Utils.getFormatInt(minute);
                        mEndTimeTxt.setText(hourString + ":" + minuteString);
                    }
                }, endHour, endMin, true).show();
            }
        });
        builder.setView(view);
        // The dialog is shown before its window attributes change; the window is then centred with
        // a fixed height of 750 pixels and its decor view gets a fixed background colour.
        mTimeDialog = builder.create();
        mTimeDialog.show();
        Window window = mTimeDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.height = 750;
        window.setAttributes(params);
        window.getDecorView().setBackgroundColor(Color.parseColor("#ff212127"));
    }

    /**
     * Loads the segment at selectIndex into the mode controls, makes it mSelectBean and highlights
     * its bar while resetting every other bar's background. selectIndex must be a valid timeBeans
     * position because timeBeans.get is called on it; bar and segment positions are assumed to
     * match.
     */
    private void refreshClickView(int selectIndex) {
        refreshModeView(selectIndex);
        mSelectBean = timeBeans.get(selectIndex);
        int count = mTimeLineLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = mTimeLineLayout.getChildAt(i);
            if (i == selectIndex) {
                view.setBackground(getDrawable(R.drawable.yisun_wave_make_time_view_bg_select));
            } else {
                view.setBackground(getDrawable(R.drawable.yisun_wave_make_time_view_bg));
            }
        }
    }

    /**
     * Sorts timeBeans by start time, loads the segment at index into the controls and rebuilds
     * every bar from scratch, so bar positions match segment positions afterwards. The parameter
     * hides the index field and leaves it unchanged.
     */
    private void refreshView(int index) {
        Log.i(TAG, "refreshView.index = " + index + ",timeBeans.size() = " + timeBeans.size());
        Collections.sort(timeBeans, new Comparator<YisunWaveMakeTimeBean>() {
            @Override
            public int compare(YisunWaveMakeTimeBean yisunWaveMakeTimeBean, YisunWaveMakeTimeBean t1) {
                String[] startTimes = yisunWaveMakeTimeBean.startTime.split(":");
                String[] startTimesOther = t1.startTime.split(":");
                // Orders by start hour, then by start minute; e.g. 09:05 before 09:40 before
                // 10:00.
                return Integer.parseInt(startTimes[0]) != Integer.parseInt(startTimesOther[0]) ? Integer.parseInt(startTimes[0]) - Integer.parseInt(startTimesOther[0]) : Integer.parseInt
                        (startTimes[1]) - Integer.parseInt(startTimesOther[1]);
            }
        });
        // The controls are loaded after sorting, so index refers to the sorted order.
        refreshModeView(index);
        mTimeLineLayout.removeAllViews();
        for (int i = 0; i < timeBeans.size(); i++) {
            YisunWaveMakeTimeBean bean = timeBeans.get(i);
            final View view = new View(YisunWaveMakeTimerActivity.this);

            view.setBackground(getDrawable(R.drawable.yisun_wave_make_time_view_bg));
            // Same geometry as the dialog's save; e.g. 00:00 to 02:00 on a 1440-pixel timeline
            // gives 1 pixel a minute, margin 0 and width 120.
            float perWidth = (mTimeLineWidth / (24 * 60f));
            String startTime = bean.startTime;
            String endTime = bean.endTime;
            Log.i(TAG, "refreshView.startTime = " + startTime + ",endTime = " + endTime);
            // The first segment with a blank time stops the rebuild, so neither it nor any later
            // segment gets a bar.
            if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) {
                break;
            }

            String[] start = startTime.split(":");
            String[] end = endTime.split(":");
            int endHour = Integer.parseInt(end[0]);
            int endMin = Integer.parseInt(end[1]);
            int startHour = Integer.parseInt(start[0]);
            int startMin = Integer.parseInt(start[1]);
            int leftPer = startHour * 60 + startMin;
            int per = 0;
            if (endMin >= startMin) {
                per = endMin - startMin;
            } else {
                per = endMin + 60 - startMin;
                endHour = endHour - 1;
            }
            per = per + ((endHour - startHour) * 60);
            int width = (int) (per * perWidth);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, mTimeLineHeight);
            params.leftMargin = (int) (leftPer * perWidth);
            count++;
            view.setLayoutParams(params);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectIndex = mTimeLineLayout.indexOfChild(view);
                    refreshClickView(mSelectIndex);
                }
            });
            mTimeLineLayout.addView(view);
        }
    }

    /**
     * Sets the mode label, image, slider range and position, end labels and range bar for the
     * segment at index, and mirrors its values into mBean and that mode's progress field; an index
     * at or past the list size changes nothing. Stored values become slider positions by undoing
     * the label offsets.
     */
    private void refreshModeView(int index) {
        if (index < timeBeans.size()) {
            YisunWaveMakeTimeBean makeTimeBean = timeBeans.get(index);
            int mode = makeTimeBean.mode;
            if (mode == 0) {//长浪
                // The maximum is set before the position, since SeekBar clamps progress to its
                // maximum; a stored power of 90 after a pulse segment would otherwise stop at 17.
                mFreqSeek.setMax(100);
                mFreqSeek.setProgress(makeTimeBean.maxPower);
                mModeTxt.setText(R.string.yisun_wave_make_constant_wave);
                mFreqText.setText(R.string.yisun_wave_make_max_power);
                mWaveMakeImg.setImageResource(R.drawable.yisun_wave_constant_wave_img);
                mRangeView.setVisibility(View.GONE);
                mConstantProgress = mFreqSeek.getProgress();
                mFreqMinTxt.setText("0%");
                mFreqMaxTxt.setText("100%");
                mBean.mode = 0;
                mBean.freq = 0;
                mBean.maxPower = mFreqSeek.getProgress();
            } else if (mode == 1) {//脉冲
                // Pulse freq 3 to 20 maps back to positions 0 to 17; e.g. freq 8 gives position 5,
                // shown as 0.8 seconds.
                mFreqSeek.setMax(17);
                mFreqSeek.setProgress(makeTimeBean.freq - 3);
                mModeTxt.setText(R.string.yisun_wave_make_pulse_wave);
                mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_pulse_wave_img);
                mRangeView.setVisibility(View.VISIBLE);
                mRangeSeekBarLayout.removeAllViews();
                mRangeSeekBarLayout.addView(mPulseSeekBar);
                mPulseSeekBar.setSelectedMinValue(makeTimeBean.minPower);
                mPulseSeekBar.setSelectedMaxValue(makeTimeBean.maxPower);
                mFreqText.setText(R.string.yisun_dc_dump_frqrenaly);
                mPulseFreqProgress = mFreqSeek.getProgress();
                mFreqMinTxt.setText("0.3s");
                mFreqMaxTxt.setText("2s");
                mBean.mode = 1;
                mBean.freq = mFreqSeek.getProgress() + 3;
            } else if (mode == 2) {//回旋
                // Gyre freq minus 2 gives the position, so 10 seconds becomes position 8.
                mFreqSeek.setMax(28);
                mFreqSeek.setProgress(makeTimeBean.freq - 2);
                mModeTxt.setText(R.string.yisun_wave_make_gyre_wave);
                mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_gyre_mode_img);
                mRangeView.setVisibility(View.VISIBLE);
                mRangeSeekBarLayout.removeAllViews();
                mRangeSeekBarLayout.addView(mGyreSeekBar);
                mGyreSeekBar.setSelectedMinValue(makeTimeBean.minPower);
                mGyreSeekBar.setSelectedMaxValue(makeTimeBean.maxPower);
                mFreqText.setText(R.string.yisun_dc_dump_frqrenaly);
                mGyreFreqProgress = mFreqSeek.getProgress();
                mFreqMinTxt.setText("2s");
                mFreqMaxTxt.setText("30s");
                mBean.mode = 2;
                mBean.freq = mFreqSeek.getProgress() + 2;
            } else if (mode == 3) {//营养运输
                // Nutrient maxPower minus 50 gives the position, so 80 percent becomes position
                // 30; tidal below uses the same mapping.
                mFreqSeek.setMax(50);
                mFreqSeek.setProgress(makeTimeBean.maxPower - 50);
                mModeTxt.setText(R.string.yisun_wave_make_nutrient_transport);
                mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_nutrient_transport_img);
                mFreqText.setText(R.string.yisun_wave_make_max_power);
                mRangeView.setVisibility(View.GONE);
                mNutrientFreqProgress = mFreqSeek.getProgress();
                mFreqMinTxt.setText("50%");
                mFreqMaxTxt.setText("100%");
                mBean.maxPower = (mFreqSeek.getProgress() + 50);
                mBean.mode = 3;
                mBean.freq = 0;
            } else if (mode == 4) {//潮汐涌动
                mFreqSeek.setMax(50);
                mFreqSeek.setProgress(makeTimeBean.maxPower - 50);
                mModeTxt.setText(R.string.yisun_wave_make_tidal_swell);
                mFreqText.setText(R.string.yisun_wave_make_max_power);
                mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_tidal_swell_img);
                mRangeView.setVisibility(View.GONE);
                mTidalFrqProgress = mFreqSeek.getProgress();
                mFreqMinTxt.setText("50%");
                mFreqMaxTxt.setText("100%");
                mBean.maxPower = (mFreqSeek.getProgress() + 50);
                mBean.mode = 4;
            } else if (mode == 5) {//随机模式
                mModeTxt.setText(R.string.yisun_wave_make_random_mode);
                mRangeView.setVisibility(View.VISIBLE);
                mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_luanliu);
                mBean.mode = 5;
                mFreqText.setText(R.string.yisun_dc_dump_frqrenaly);
                mFreqText.setText(R.string.yisun_dc_dump_frqrenaly);
                mFreqSeek.setMax(17);
                // Random freq maps back like pulse, and its power range goes into its own range
                // bar, which is then placed in the holder.
                mFreqSeek.setProgress(makeTimeBean.freq - 3);
                mFreqMinTxt.setText("0.3s");
                mFreqMaxTxt.setText("2s");
                mRandomProgress = mFreqSeek.getProgress();
                mRandomSeekBar.setSelectedMaxValue(makeTimeBean.maxPower);
                mRandomSeekBar.setSelectedMinValue(makeTimeBean.minPower);
                mRangeSeekBarLayout.removeAllViews();
                mRangeSeekBarLayout.addView(mRandomSeekBar);
            }
            // The label is rewritten here because SeekBar sends no callback when the position is
            // unchanged, and onProgressChanged formats by the index field, which this method does
            // not set.
            if (mode == 0) {
                mFreqSeek.setText(mFreqSeek.getProgress() + "%");
            } else if (mode == 1) {
                mFreqSeek.setText(Utils.formatFloat((mFreqSeek.getProgress() + 3) * 0.1F) + "s");
            } else if (mode == 2) {
                mFreqSeek.setText(mFreqSeek.getProgress() + 2 + "s");
            } else if (mode == 3) {
                mFreqSeek.setText(mFreqSeek.getProgress() + 50 + "%");
            } else if (mode == 4) {
                mFreqSeek.setText(mFreqSeek.getProgress() + 50 + "%");
            } else if (mode == 5) {
                mFreqSeek.setText(Utils.formatFloat((mFreqSeek.getProgress() + 3) * 0.1F) + "s");
            }
        }
    }
}
