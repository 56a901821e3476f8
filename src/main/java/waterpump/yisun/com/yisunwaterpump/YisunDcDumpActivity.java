/*
 * Shows and edits the running settings of one or more pumps whose addresses come in the launching
 * intent, across three modes kept in index: 0 constant, 1 gyre, 2 pulse. Settings read back from a
 * device arrive as a sticky YisunDcDumpEvent or as a Handler message. Both store the bean in
 * mDcDumpBean and call refreshView, which sets the bars and copies the values into mBean. mBean is
 * the single outgoing settings object: each bar release, range change or mode switch updates it
 * and sends it with AppProtocol to every address in mBeanList, while feeding on, off and feed time
 * go out as separate commands. Bar progress is kept offset from the device value (power +30, feed
 * minutes +10, gyre frequency +10, pulse frequency +3), so reads and writes add or subtract the
 * matching offset.
 */
package waterpump.yisun.com.yisunwaterpump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import waterpump.yisun.com.yisunwaterpump.command.AppProtocol;
import waterpump.yisun.com.yisunwaterpump.command.YisunBleBean;
import waterpump.yisun.com.yisunwaterpump.command.YisunDcDumpBean;
import waterpump.yisun.com.yisunwaterpump.event.YisunDcDumpEvent;
import waterpump.yisun.com.yisunwaterpump.utils.Utils;

public class YisunDcDumpActivity extends Activity{
    private static final String TAG = "YisunDcDumpActivity";
    private ImageView mModeImg,mFeedPower;
    /**
     * mConstantSeekBar sets power in constant mode only. mFreqSeek is shared by gyre and pulse
     * modes, with its max switched between 40 and 17, and mFeedSeek is shared by all three modes.
     */
    private MSeekBar mConstantSeekBar,mFreqSeek,mFeedSeek;
    /**
     * Both range bars span 20 to 100 and are built in code, not taken from the layout; only the
     * bar for the current mode sits in mRangeSeekBarLayout at a time.
     */
    private RangeSeekBar<Integer> mGyreSeekBar,mPulseSeekBar;
    private TextView mFreqMinTxt,mFreqMaxTxt,mModeTxt;
    /**
     * mConstantView and mPulseGyreModeView are the two mode panels; once a mode is applied, one is
     * visible and the other is gone.
     */
    private View mNoTouchView,mFeedTimeView,mConstantView,mPulseGyreModeView;
    private ImageView mPreImg,mNextImg;

    //每个模式的滑动条数值，切换模式时保存和恢复
    private int mGyreFreqProgress,mGyreFeedProgress;
    private int mPulseFreqProgress,mPulseFeedProgress;
    private int mConstantPowerProgress,mConstantFeedProgress;
    private LinearLayout mRangeSeekBarLayout;
    /**
     * Target devices from the intent extra. Every send loops over the whole list, while only the
     * first entry is asked for its settings in onCreate.
     */
    private ArrayList<YisunBleBean> mBeanList;
    /**
     * Outgoing settings, created in initView and changed in place by every control; its mode,
     * power, frequency and feeding fields are what sendDcDumpCommand receives.
     */
    private YisunDcDumpBean mBean;
    /**
     * Current mode: 0 constant, 1 gyre, 2 pulse. The pre and next buttons branch on it, and
     * refreshView sets it from the device's mode.
     */
    private int index = 0;
    /**
     * Last settings read back from a device. It is null until the first event or message, and
     * refreshView does nothing while it stays null.
     */
    private YisunDcDumpBean mDcDumpBean = null;
    /**
     * Built while the activity is constructed on the main thread, so the delayed read request and
     * any message run on the UI thread. A message must carry a YisunDcDumpBean in obj, because the
     * cast throws for any other type.
     */
    private Handler mHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG,"handleMessage");
            mDcDumpBean = (YisunDcDumpBean) msg.obj;
            refreshView();
        }
    };

    /**
     * Registers for events after initView, so that a sticky event finds the views, then asks the
     * first device for its current settings after 1500 ms. The request is skipped when the list is
     * null or empty.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yisun_dc_dump_layout);
        Intent intent = getIntent();
        mBeanList = intent.getParcelableArrayListExtra("connect_address_extra");
        Log.i(TAG,"mBeanList = "+mBeanList);
        initView();
        EventBus.getDefault().register(this);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBeanList!=null&&mBeanList.size()>0){
                    AppProtocol.readDcDumpCommand(mBeanList.get(0).getAddress());
                }
            }
        },1500);
    }

    /**
     * Applies mDcDumpBean to the screen and mirrors it into mBean, so the next send starts from
     * the device's values. It also saves the resulting bar progress in that mode's fields, so
     * switching away and back returns to the device values. A mode outside 0 to 2 still shows the
     * danger dialog if flagged, but changes nothing else.
     */
    private void refreshView() {
        if (mDcDumpBean!=null){
            // The dialog has only a confirm button with no listener, which just closes it. It is
            // shown on every refresh where isDanger is set, including repeated events.
            if (mDcDumpBean.isDanger){
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.yisun_danger_title)
                        .setPositiveButton(R.string.btn_sure,null)
                        .create();
                dialog.show();
            }
            // The feed time block is placed below whichever mode panel is visible; addRule edits
            // the view's existing params object in place.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFeedTimeView.getLayoutParams();
            if (mDcDumpBean.mode == 0){
                index = 0;
                params.addRule(RelativeLayout.BELOW,R.id.yisun_dc_dump_constant_mode_layout);
                mModeTxt.setText(R.string.yisun_dc_dump_constant_mode);
                mConstantView.setVisibility(View.VISIBLE);
                mPulseGyreModeView.setVisibility(View.GONE);
                mBean.mode = 0;
                // Constant mode has no frequency, so the shared frequency bar goes to 0 and
                // mBean.frqrenaly and minPower are zeroed to match.
                mFreqSeek.setProgress(0);//频率
                // feedTime is in minutes, with 10 as the bar's zero: 30 gives progress 20,
                // labelled 30min.
                mFeedSeek.setProgress(mDcDumpBean.feedTime -10);

                mFeedSeek.setText((mFeedSeek.getProgress()+10)+"min");
                mConstantFeedProgress = mFeedSeek.getProgress();
                // Power percent uses 30 as the bar's zero, so maxPower 80 gives progress 50 and
                // the label 80%. mBean.maxPower is then rebuilt from the bar's progress rather
                // than copied from the device.
                mConstantSeekBar.setProgress(mDcDumpBean.maxPower-30);
                mConstantPowerProgress = mConstantSeekBar.getProgress();
                mConstantSeekBar.setText((mConstantSeekBar.getProgress()+30)+"%");
                mBean.maxPower = mConstantSeekBar.getProgress()+30;
                mBean.minPower = 0;
                mBean.frqrenaly = 0;//频率
                // Mirrors the device's feeding state into mBean, the touch blocker and the toggle
                // icon, so the toggle's next tap flips from the right state.
                if (mDcDumpBean.isFeedOn){
                    mNoTouchView.setVisibility(View.VISIBLE);
                    mBean.isFeedOn = true;
                    mFeedPower.setImageResource(R.drawable.yisun_connect_ckeck_on);
                }else{
                    mNoTouchView.setVisibility(View.GONE);
                    mBean.isFeedOn = false;
                    mFeedPower.setImageResource(R.drawable.yisun_connect_check_off);
                }
                mModeImg.setImageResource(R.drawable.yisun_wave_constant_wave_img);
            }else if (mDcDumpBean.mode == 1){
                index = 1;
                params.addRule(RelativeLayout.BELOW,R.id.yisun_dc_dump_pulse_gyre_mode_layout);
                mModeTxt.setText(R.string.yisun_dc_dump_gyre_mode);
                mConstantView.setVisibility(View.GONE);
                mPulseGyreModeView.setVisibility(View.VISIBLE);
                // Removing all views before adding keeps one range bar in the layout. Adding a
                // view that still has a parent would throw.
                mRangeSeekBarLayout.removeAllViews();
                mRangeSeekBarLayout.addView(mGyreSeekBar);
                mBean.mode = 1;
                // setMax comes before setProgress so the device value is applied against the gyre
                // range of 0 to 40, not a pulse max of 17 left from an earlier mode.
                mFreqSeek.setMax(40);
                mFreqMinTxt.setText("2s");
                mFreqMaxTxt.setText("10s");

                // Gyre frequency uses 10 as the bar's zero, and the label is 0.2 times the stored
                // value, truncated. For example, frqrenaly 27 gives progress 17, and 0.2×27 = 5.4
                // shows as 5s. Stored values 10 to 50 match the 2s and 10s end labels.
                mFreqSeek.setProgress(mDcDumpBean.frqrenaly -10);//频率
                mFreqSeek.setText((int)(0.2f*(mFreqSeek.getProgress()+10))+"s");
                mFeedSeek.setProgress(mDcDumpBean.feedTime -10);//喂食时间
                mFeedSeek.setText((mFeedSeek.getProgress()+10)+"min");

                // Saved as gyre mode's progress, so a later switch back to gyre restores these
                // device values.
                mGyreFreqProgress = mFreqSeek.getProgress();
                mGyreFeedProgress = mFeedSeek.getProgress();
                // mBean reads the values back from the bar, not from mDcDumpBean, so what is sent
                // next matches what the bar holds.
                mGyreSeekBar.setSelectedMinValue(mDcDumpBean.minPower);
                mGyreSeekBar.setSelectedMaxValue(mDcDumpBean.maxPower);
                mBean.maxPower = mGyreSeekBar.getSelectedMaxValue();
                mBean.minPower = mGyreSeekBar.getSelectedMinValue();
                mBean.frqrenaly = mFreqSeek.getProgress()+10;
                if (mDcDumpBean.isFeedOn){
                    mNoTouchView.setVisibility(View.VISIBLE);
                    mBean.isFeedOn = true;
                    mFeedPower.setImageResource(R.drawable.yisun_connect_ckeck_on);
                }else{
                    mNoTouchView.setVisibility(View.GONE);
                    mBean.isFeedOn = false;
                    mFeedPower.setImageResource(R.drawable.yisun_connect_check_off);
                }
                mModeImg.setImageResource(R.drawable.yisun_wave_make_nutrient_transport_img);
            }else if (mDcDumpBean.mode == 2){
                index = 2;
                params.addRule(RelativeLayout.BELOW,R.id.yisun_dc_dump_pulse_gyre_mode_layout);
                mModeTxt.setText(R.string.yisun_dc_dump_pulse_wave_mode);
                mConstantView.setVisibility(View.GONE);
                mPulseGyreModeView.setVisibility(View.VISIBLE);
                mRangeSeekBarLayout.removeAllViews();
                mRangeSeekBarLayout.addView(mPulseSeekBar);
                mBean.mode = 2;
                //脉冲模式，滑动条参数与迎合有区别
                mFreqMinTxt.setText("0.3s");
                mFreqMaxTxt.setText("2s");
                // Pulse frequency uses 3 as the bar's zero, and the label is 0.1 times the stored
                // value: progress 0 is 0.3s, and max 17 stores 20, which is 2s, matching the end
                // labels. setMax again precedes setProgress so the gyre max of 40 does not apply.
                mFreqSeek.setMax(17);
                mFreqSeek.setProgress(mDcDumpBean.frqrenaly-3);//频率
                mFreqSeek.setText(Utils.formatFloat((0.1f*(mFreqSeek.getProgress()+3)))+"s");
                mFeedSeek.setProgress(mDcDumpBean.feedTime -10);//喂食时间
                mFeedSeek.setText((mFeedSeek.getProgress()+10)+"min");

                mPulseFreqProgress = mFreqSeek.getProgress();
                mPulseFeedProgress = mFeedSeek.getProgress();
                mPulseSeekBar.setSelectedMinValue(mDcDumpBean.minPower);
                mPulseSeekBar.setSelectedMaxValue(mDcDumpBean.maxPower);
                mBean.maxPower = mPulseSeekBar.getSelectedMaxValue();
                mBean.minPower = mPulseSeekBar.getSelectedMinValue();
                mBean.frqrenaly = mFreqSeek.getProgress()+3;//设置频率
                if (mDcDumpBean.isFeedOn){
                    mNoTouchView.setVisibility(View.VISIBLE);
                    mBean.isFeedOn = true;
                    mFeedPower.setImageResource(R.drawable.yisun_connect_ckeck_on);
                }else{
                    mNoTouchView.setVisibility(View.GONE);
                    mBean.isFeedOn = false;
                    mFeedPower.setImageResource(R.drawable.yisun_connect_check_off);
                }
                mModeImg.setImageResource(R.drawable.yisun_wave_make_pulse_wave_img);
            }
        }
    }

    /**
     * Finds the views, attaches a listener to each control and builds both range bars in code. The
     * gyre bar is the one placed in the range layout at first.
     */
    private void initView() {
        // mBean starts with the bean's own defaults and gets device values only when refreshView
        // runs.
        mBean = new YisunDcDumpBean();
        mModeImg = (ImageView) findViewById(R.id.yisun_dc_dump_mode_img);
        mConstantSeekBar = (MSeekBar) findViewById(R.id.yisun_dc_dump_power_progress);
        mNoTouchView = findViewById(R.id.yisun_dc_dump_no_touch_layout);
        // Returning true consumes every touch that reaches this view while it is visible, which is
        // whenever feeding is on.
        mNoTouchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The label follows the thumb on every change, but the command goes out only on release,
        // so one drag sends one update per device.
        mConstantSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mConstantSeekBar.setText((progress+30)+"%");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only maxPower changes here. The other mBean fields keep what the last mode
                // switch or refresh set, such as minPower 0 in constant mode.
                mBean.maxPower = seekBar.getProgress()+30;
                for (YisunBleBean bean:mBeanList) {
                    AppProtocol.sendDcDumpCommand(bean.getAddress(),mBean);//最大功率
                }
            }
        });
        // Labels the layout's initial progress before any callback has fired.
        mConstantSeekBar.setText((mConstantSeekBar.getProgress()+30)+"%");
        mFreqMinTxt = (TextView) findViewById(R.id.yisun_dc_dump_frqrenaly_seek_min_txt);
        mFreqMaxTxt = (TextView) findViewById(R.id.yisun_dc_dump_frqrenaly_seek_max_txt);
        //喂食时间
        mFeedTimeView = findViewById(R.id.yisun_dc_dump_feed_time_layout);
        mFeedSeek = (MSeekBar) findViewById(R.id.yisun_dc_dump_feed_time_progress);
        mFeedSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mFeedSeek.setText((progress+10)+"min");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i(TAG,"onStopTrackingTouch.mBean.isFeedOn = "+mBean.isFeedOn);
                // While feeding is off, a new time stays on the bar and goes out only when the
                // toggle turns feeding on.
                if (mBean.isFeedOn){
                    for (YisunBleBean bean:mBeanList) {
                        AppProtocol.sendDcFeedOnCommand(bean.getAddress(),mFeedSeek.getProgress()+10);
                    }
                }
            }
        });
        mFeedSeek.setText((mFeedSeek.getProgress()+10)+"min");
        mFeedPower = (ImageView) findViewById(R.id.yisun_dc_dump_feed_time_check_img);
        // Flips mBean.isFeedOn, then sends feed-off, or feed-on with the bar's minutes, to each
        // device. Progress 20 sends 30.
        mFeedPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG,"mBean.isFeedOn = "+mBean.isFeedOn);
                if (mBean.isFeedOn){
                    mBean.isFeedOn = false;
                    mNoTouchView.setVisibility(View.GONE);
                    mFeedPower.setImageResource(R.drawable.yisun_connect_check_off);
                    for (YisunBleBean bean:mBeanList) {
                        AppProtocol.sendDcFeedOffCommand(bean.getAddress());
                    }
                }else{
                    mBean.isFeedOn = true;
                    mNoTouchView.setVisibility(View.VISIBLE);
                    mFeedPower.setImageResource(R.drawable.yisun_connect_ckeck_on);
                    for (YisunBleBean bean:mBeanList) {
                        AppProtocol.sendDcFeedOnCommand(bean.getAddress(),mFeedSeek.getProgress()+10);
                    }
                }
            }
        });
        //频率
        mFreqSeek = (MSeekBar) findViewById(R.id.yisun_dc_dump_frqrenaly_progress);
        mFreqSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The mode is read from the mode label's text, so mModeTxt must already show the
                // new mode when the frequency progress changes. refreshView and the mode buttons
                // set the label before the progress.
                if (mModeTxt.getText().toString().equals(getResources().getString(R.string.yisun_dc_dump_pulse_wave_mode))){
                    mFreqSeek.setText(Utils.formatFloat((0.1f*(progress+3)))+"s");
                }else{
                    mFreqSeek.setText((int)(0.2f*(progress+10))+"s");
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i(TAG,"mFreqSeek.values: seekBar.getProgress()="+seekBar.getProgress());
                if (mModeTxt.getText().toString().equals(getResources().getString(R.string.yisun_dc_dump_pulse_wave_mode))){
                    // Uses the same offsets as the labels: a release at progress 7 stores 10 in
                    // pulse mode and 17 in gyre mode.
                    mBean.frqrenaly = seekBar.getProgress()+3;//设置频率
                }else{
                    mBean.frqrenaly = seekBar.getProgress()+10;//设置频率
                }
                for (YisunBleBean bean:mBeanList) {
                    AppProtocol.sendDcDumpCommand(bean.getAddress(),mBean);
                }
            }
        });
        mModeTxt = (TextView) findViewById(R.id.yisun_dc_dump_mode_txt);
        //按当前模式初始化频率文字
        if (mModeTxt.getText().toString().equals(getResources().getString(R.string.yisun_dc_dump_pulse_wave_mode))){
            mFreqSeek.setText(Utils.formatFloat((0.1f*(mFreqSeek.getProgress()+3)))+"s");
        }else{
            mFreqSeek.setText((int)(0.2f*(mFreqSeek.getProgress()+10))+"s");
        }

        findViewById(R.id.yisun_dc_dump_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mPulseGyreModeView = findViewById(R.id.yisun_dc_dump_pulse_gyre_mode_layout);
        mConstantView = findViewById(R.id.yisun_dc_dump_constant_mode_layout);
        mPreImg = (ImageView) findViewById(R.id.yisun_dc_dump_mode_pre_img);
        mNextImg = (ImageView) findViewById(R.id.yisun_dc_dump_mode_next_img);
        mRangeSeekBarLayout = (LinearLayout) findViewById(R.id.yisun_dc_dump_range_seekbar_layout);
        //迎合模式
        mGyreSeekBar = new RangeSeekBar<>(20,100,this);
        // Both range bars use the same handling: each change stores min and max in mBean and sends
        // at once to every device, with no wait for release.
        mGyreSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                Log.i(TAG,"mGyreSeekBar.values:MIN="+minValue+", MAX="+maxValue);
                mGyreSeekBar.setTextColor();
                mBean.minPower = minValue;
                mBean.maxPower = maxValue;
                for (YisunBleBean bean:mBeanList) {
                    AppProtocol.sendDcDumpCommand(bean.getAddress(),mBean);
                }
            }
        });
        //脉冲模式
        mPulseSeekBar = new RangeSeekBar<>(20,100,this);
        mPulseSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                Log.i(TAG,"mPulseSeekBar.values:MIN="+minValue+", MAX="+maxValue);
                mPulseSeekBar.setTextColor();
                mBean.minPower = minValue;
                mBean.maxPower = maxValue;
                for (YisunBleBean bean:mBeanList) {
                    AppProtocol.sendDcDumpCommand(bean.getAddress(),mBean);
                }
            }
        });
        // Starts with the gyre bar in the layout; refreshView and the mode buttons swap in the
        // pulse bar when needed.
        mRangeSeekBarLayout.addView(mGyreSeekBar);
        // Leaving a mode saves its bar progress into that mode's fields, and entering a mode
        // restores its own. Feed time is kept per mode this way too.
        mPreImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pre steps backward through the modes, from constant to pulse to gyre and back to
                // constant. Each branch rebuilds mBean for the new mode before the loop at the end
                // sends it.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFeedTimeView.getLayoutParams();
                if (index == 0){
                    index = 2;
                    params.addRule(RelativeLayout.BELOW,R.id.yisun_dc_dump_pulse_gyre_mode_layout);
                    mModeTxt.setText(R.string.yisun_dc_dump_pulse_wave_mode);
                    mConstantView.setVisibility(View.GONE);
                    mPulseGyreModeView.setVisibility(View.VISIBLE);
                    mRangeSeekBarLayout.removeAllViews();
                    mRangeSeekBarLayout.addView(mPulseSeekBar);
                    mBean.mode = 2;
                    mFreqMinTxt.setText("0.3s");
                    mFreqMaxTxt.setText("2s");

                    // Saves constant mode's bars before the shared feed bar is reloaded with pulse
                    // values. Reversing the order would store pulse values as constant ones.
                    mConstantPowerProgress = mConstantSeekBar.getProgress();
                    mConstantFeedProgress = mFeedSeek.getProgress();
                    // On the first entry into pulse, the saved fields are still 0, so the bars
                    // show 0.3s and 10min and frqrenaly 3 is sent.
                    mFreqSeek.setMax(17);
                    mFreqSeek.setProgress(mPulseFreqProgress);//频率
                    mFeedSeek.setProgress(mPulseFeedProgress);//喂食时间
                    mFreqSeek.setText(Utils.formatFloat((0.1f*(mFreqSeek.getProgress()+3)))+"s");
                    mFeedSeek.setText((mFeedSeek.getProgress()+10)+"min");
                    mBean.maxPower = mPulseSeekBar.getSelectedMaxValue();
                    mBean.minPower = mPulseSeekBar.getSelectedMinValue();
                    mBean.frqrenaly = mFreqSeek.getProgress()+3;
                    mModeImg.setImageResource(R.drawable.yisun_wave_make_pulse_wave_img);
                }else if (index == 1){
                    index = 0;
                    mModeTxt.setText(R.string.yisun_dc_dump_constant_mode);
                    params.addRule(RelativeLayout.BELOW,R.id.yisun_dc_dump_constant_mode_layout);
                    mConstantView.setVisibility(View.VISIBLE);
                    mPulseGyreModeView.setVisibility(View.GONE);
                    mBean.mode = 0;

                    mGyreFreqProgress = mFreqSeek.getProgress();
                    mGyreFeedProgress = mFeedSeek.getProgress();
                    mConstantSeekBar.setProgress(mConstantPowerProgress);
                    mFeedSeek.setProgress(mConstantFeedProgress);

                    mConstantSeekBar.setText((mConstantSeekBar.getProgress()+30)+"%");
                    mFeedSeek.setText((mFeedSeek.getProgress()+10)+"min");
                    mBean.maxPower = mConstantSeekBar.getProgress()+30;
                    // Constant mode sends minPower and frqrenaly as 0, as refreshView does.
                    mBean.minPower = 0;
                    mBean.frqrenaly = 0;
                    mModeImg.setImageResource(R.drawable.yisun_wave_constant_wave_img);
                }else if (index == 2){
                    index = 1;
                    mModeTxt.setText(R.string.yisun_dc_dump_gyre_mode);
                    params.addRule(RelativeLayout.BELOW,R.id.yisun_dc_dump_pulse_gyre_mode_layout);
                    mConstantView.setVisibility(View.GONE);
                    mPulseGyreModeView.setVisibility(View.VISIBLE);
                    mRangeSeekBarLayout.removeAllViews();
                    mRangeSeekBarLayout.addView(mGyreSeekBar);
                    mBean.mode = 1;

                    mPulseFreqProgress = mFreqSeek.getProgress();
                    mPulseFeedProgress = mFeedSeek.getProgress();
                    mFreqMinTxt.setText("2s");
                    mFreqMaxTxt.setText("10s");
                    mFreqSeek.setMax(40);
                    mFreqSeek.setProgress(mGyreFreqProgress);//频率
                    mFeedSeek.setProgress(mGyreFeedProgress);//喂食时间
                    mFreqSeek.setText((int)(0.2f*(mFreqSeek.getProgress()+10))+"s");
                    mFeedSeek.setText((mFeedSeek.getProgress()+10)+"min");
                    mBean.maxPower = mGyreSeekBar.getSelectedMaxValue();
                    mBean.minPower = mGyreSeekBar.getSelectedMinValue();
                    mBean.frqrenaly = mFreqSeek.getProgress()+10;
                    mModeImg.setImageResource(R.drawable.yisun_wave_make_nutrient_transport_img);
                }
                // Sends the rebuilt mBean after any branch. With index outside 0 to 2, mBean is
                // resent unchanged.
                for (YisunBleBean bean:mBeanList) {
                    AppProtocol.sendDcDumpCommand(bean.getAddress(),mBean);
                }
            }
        });
        mNextImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next steps forward, from constant to gyre to pulse and back to constant. Like
                // the pre button, it saves the mode being left and restores the one entered.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFeedTimeView.getLayoutParams();
                if (index == 0){
                    index = 1;
                    mModeTxt.setText(R.string.yisun_dc_dump_gyre_mode);
                    params.addRule(RelativeLayout.BELOW,R.id.yisun_dc_dump_pulse_gyre_mode_layout);
                    mConstantView.setVisibility(View.GONE);
                    mPulseGyreModeView.setVisibility(View.VISIBLE);
                    mRangeSeekBarLayout.removeAllViews();
                    mRangeSeekBarLayout.addView(mGyreSeekBar);
                    mBean.mode = 1;

                    mConstantPowerProgress = mConstantSeekBar.getProgress();
                    mConstantFeedProgress = mFeedSeek.getProgress();
                    mFreqMinTxt.setText("2s");
                    mFreqMaxTxt.setText("10s");
                    mFreqSeek.setMax(40);
                    // On the first entry into gyre, both saved fields are 0, shown as 2s and
                    // 10min, and frqrenaly 10 is sent.
                    mFreqSeek.setProgress(mGyreFreqProgress);//频率
                    mFeedSeek.setProgress(mGyreFeedProgress);//喂食时间
                    mBean.maxPower = mGyreSeekBar.getSelectedMaxValue();
                    mBean.minPower = mGyreSeekBar.getSelectedMinValue();
                    mFreqSeek.setText((int)(0.2f*(mFreqSeek.getProgress()+10))+"s");
                    mFeedSeek.setText((mFeedSeek.getProgress()+10)+"min");
                    mBean.frqrenaly = mFreqSeek.getProgress()+10;
                    mModeImg.setImageResource(R.drawable.yisun_wave_make_nutrient_transport_img);
                }else  if (index == 1){
                    index = 2;
                    mModeTxt.setText(R.string.yisun_dc_dump_pulse_wave_mode);
                    params.addRule(RelativeLayout.BELOW,R.id.yisun_dc_dump_pulse_gyre_mode_layout);
                    mConstantView.setVisibility(View.GONE);
                    mPulseGyreModeView.setVisibility(View.VISIBLE);
                    mRangeSeekBarLayout.removeAllViews();
                    mRangeSeekBarLayout.addView(mPulseSeekBar);
                    mBean.mode = 2;
                    mFreqMinTxt.setText("0.3s");
                    mFreqMaxTxt.setText("2s");
                    mGyreFreqProgress = mFreqSeek.getProgress();
                    mGyreFeedProgress = mFeedSeek.getProgress();
                    mFreqSeek.setMax(17);
                    mFreqSeek.setProgress(mPulseFreqProgress);//频率
                    mFeedSeek.setProgress(mPulseFeedProgress);//喂食时间
                    //脉冲模式，滑动条参数与迎合有区别
                    mFreqSeek.setText(Utils.formatFloat((0.1f*(mFreqSeek.getProgress()+3)))+"s");
                    mFeedSeek.setText((mFeedSeek.getProgress()+10)+"min");
                    mBean.maxPower = mPulseSeekBar.getSelectedMaxValue();
                    mBean.minPower = mPulseSeekBar.getSelectedMinValue();
                    mBean.frqrenaly = mFreqSeek.getProgress()+3;
                    mModeImg.setImageResource(R.drawable.yisun_wave_make_pulse_wave_img);
                }else if (index == 2){
                    index = 0;
                    mModeTxt.setText(R.string.yisun_dc_dump_constant_mode);
                    params.addRule(RelativeLayout.BELOW,R.id.yisun_dc_dump_constant_mode_layout);
                    mConstantView.setVisibility(View.VISIBLE);
                    mPulseGyreModeView.setVisibility(View.GONE);
                    mBean.mode = 0;
                    mPulseFreqProgress = mFreqSeek.getProgress();
                    mPulseFeedProgress = mFeedSeek.getProgress();
                    mConstantSeekBar.setProgress(mConstantPowerProgress);
                    mFeedSeek.setProgress(mConstantFeedProgress);//喂食时间
                    mBean.maxPower = mConstantSeekBar.getProgress();
                    mConstantSeekBar.setText((mConstantSeekBar.getProgress()+30)+"%");
                    mFeedSeek.setText((mFeedSeek.getProgress()+10)+"min");
                    // This assignment sets the power value that is sent: bar progress plus 30.
                    mBean.maxPower = mConstantSeekBar.getProgress()+30;
                    mBean.minPower = 0;
                    mBean.frqrenaly = 0;//频率
                    mModeImg.setImageResource(R.drawable.yisun_wave_constant_wave_img);
                }
                for (YisunBleBean bean:mBeanList) {
                    AppProtocol.sendDcDumpCommand(bean.getAddress(),mBean);
                }
            }
        });
    }

    /**
     * Because the subscription is sticky, a settings event posted before registration is delivered
     * during registration in onCreate. Main-thread delivery lets refreshView touch views. After
     * applying the settings, notifications are stopped for each device in the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN,sticky = true)
    public void onEvent(YisunDcDumpEvent event){
        mDcDumpBean = event.getDumpBean();
        refreshView();
        for (YisunBleBean bean:mBeanList) {
            AppProtocol.stopNotify(bean.getAddress());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops events from reaching refreshView after the activity is destroyed.
        EventBus.getDefault().unregister(this);
    }

}
