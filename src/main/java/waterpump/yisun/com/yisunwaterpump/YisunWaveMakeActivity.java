/*
 * Shows and edits the wave-making settings of the BLE pumps passed in through the intent and sends
 * every change to each of them. A single mode index from 0 to 5 picks how the shared slider is
 * read: as a power percentage for modes 0, 3 and 4, or as a period for modes 1, 2 and 5, which
 * also show a min/max power range bar. Every control writes into the one outgoing settings bean,
 * and the bean is sent whole to each listed device, 1.5 s later for devices whose sync and first
 * flags are both 0. The device state arrives as a sticky event after a delayed read, or as a
 * handler message, and refreshView copies it into the mode index, the saved slider positions and
 * the controls. The power and pause buttons send their commands to every device the Ble singleton
 * reports as connected, and they raise a touch-swallowing overlay.
 */
package waterpump.yisun.com.yisunwaterpump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.heaton.blelibrary.ble.Ble;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import waterpump.yisun.com.yisunwaterpump.command.AppProtocol;
import waterpump.yisun.com.yisunwaterpump.command.YisunBleBean;
import waterpump.yisun.com.yisunwaterpump.command.YisunWavemakeBean;
import waterpump.yisun.com.yisunwaterpump.event.YisunWaveMakeEvent;
import waterpump.yisun.com.yisunwaterpump.utils.Utils;

public class YisunWaveMakeActivity extends Activity {

    private static final String TAG = "YisunWaveMakeActivity";
    /**
     * Devices picked on the previous screen, read from the "connect_address_extra" parcelable
     * list. Every settings or time command loops over this list, while the power and pause
     * commands go to the Ble library's connected set instead.
     */
    private ArrayList<YisunBleBean> mBeanList;
    // top
    private View mRangeView;
    private TextView mFreqMinTxt;
    private TextView mFreqMaxTxt;
    /**
     * The one slider shared by all six modes. Its max and its offset change with index, and
     * setText draws the converted value on it.
     */
    private MSeekBar mFreqSeek;
    private TextView mFreqText;
    //middle
    private View mNoTouchView;
    private ImageView mWaveMakeImg;
    private View mFrequencyView;
    private TextView mModeTxt;
    private ImageView mPreImg;
    private ImageView mNextImg;
    /**
     * Outgoing settings, created once in initView and changed in place by every control. Each send
     * passes this same object, so a delayed send carries whatever it holds when the delay ends.
     */
    private YisunWavemakeBean mBean;
    /**
     * Current mode from 0 to 5. It selects the label formula, the bean fields written on slider
     * release, and the neighbour modes reached by the arrow buttons.
     */
    private int index = 0;
    /**
     * Three separate range bars, all from 20 to 100, so pulse, gyre and random each keep their own
     * min/max power. Only the bar of the current mode sits inside mRangeSeekBarLayout.
     */
    private RangeSeekBar<Integer> mPulseSeekBar;
    private RangeSeekBar<Integer> mGyreSeekBar;
    private RangeSeekBar<Integer> mRandomSeekBar;
    private LinearLayout mRangeSeekBarLayout;
    //bottom
    private boolean isPower = true;
    private boolean isTenPause = false;
    private boolean isThirtyPause = false;
    private ImageView mPowerImg;
    // 存储值
    private int mConstantProgress;
    private int mTidalFrqProgress;
    private int mRandomProgress;
    private int mGyreFreqProgress;
    private int mPulseFreqProgress;
    private int mNutrientFreqProgress;
    private Button mSettingBtn;
    private View mPowerView;
    private View mTenPauseView;
    private View mThirtyPauseView;
    private TextView mTenPauseTxt;
    private TextView mThirtyPauseTxt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yisun_wave_make_layout);
        // May be null if the extra is absent. Only the delayed read below checks for that; the
        // send loops iterate the list directly.
        mBeanList = getIntent().getParcelableArrayListExtra("connect_address_extra");
        initView();
        // Sticky subscription: a wave-make event posted before registration is delivered to
        // onEvent too, not only later ones, so the views must exist by now.
        EventBus.getDefault().register(this);
        // After 1.5 s, asks only the first listed device for its wave-make state. The reply is
        // expected to come back as a YisunWaveMakeEvent or a handler message, which refreshView
        // then applies.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBeanList != null && mBeanList.size() > 0) {
                    AppProtocol.readWaveMakeCommand(mBeanList.get(0).getAddress());
                }
            }
        }, 1500L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops device events from reaching views that are being torn down.
        EventBus.getDefault().unregister(this);
        // Passing null drops every pending delayed send and message on this handler, so none of
        // them runs after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(YisunWaveMakeEvent event) {
        // Stores the reported state and redraws the whole screen from it. This includes the mode,
        // the slider and range positions, and the power and pause state.
        mWaveMakeBean = event.getWaveMakeBean();
        refreshView();
        // After the state has been applied, notifications are stopped on every listed device, not
        // only on the one that was read.
        for (YisunBleBean bean : mBeanList) {
            AppProtocol.stopNotify(bean.getAddress());
        }
    }


    private void initView() {
        // Starts from a fresh bean, so until a device state arrives or a control is touched, the
        // bean fields keep their defaults.
        mBean = new YisunWavemakeBean();
        findViewById(R.id.yisun_wave_make_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mNoTouchView = findViewById(R.id.yisun_wave_make_no_touch_layout);
        // Returning true consumes every touch on this overlay. While it is visible (power off or
        // paused), the controls underneath get no input.
        mNoTouchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mTenPauseTxt = (TextView) findViewById(R.id.yisun_wave_make_ten_min_pause_txt);
        mThirtyPauseTxt = (TextView) findViewById(R.id.yisun_wave_make_thirty_min_pause_txt);
        // top
        mRangeView = findViewById(R.id.yisun_wave_make_wave_layout);
        mFreqMinTxt = (TextView) findViewById(R.id.yisun_wave_make_frqrenaly_seek_min_txt);
        mFreqMaxTxt = (TextView) findViewById(R.id.yisun_wave_make_frqrenaly_seek_max_txt);
        mFreqSeek = (MSeekBar) findViewById(R.id.yisun_wave_make_frqrenaly_progress);
        mFreqText = (TextView) findViewById(R.id.yisun_wave_make_frqrenaly_txt);

        // index is still 0 here, so only the first branch runs and the slider shows its progress
        // as a plain percentage.
        if (index == 0) {
            mFreqSeek.setText(mFreqSeek.getProgress() + "%");
        } else if (index == 1) {
            // Periods are stored in tenths of a second with an offset of 3. For example, progress
            // 7 means freq 10, and the label shows 1.0 formatted with an "s"; progress 0 to 17
            // spans 0.3 s to 2 s.
            mFreqSeek.setText(Utils.formatFloat((mFreqSeek.getProgress() + 3) * 0.1f) + "s");
        } else if (index == 2) {
            // Gyre periods are whole seconds with an offset of 2, so progress 0 to 28 spans 2 s to
            // 30 s.
            mFreqSeek.setText(mFreqSeek.getProgress() + 2 + "s");
        } else if (index == 3) {
            // Modes 3 and 4 start at 50 percent, so progress 0 to 50 shows 50% to 100%.
            mFreqSeek.setText(mFreqSeek.getProgress() + 50 + "%");
        } else if (index == 4) {
            mFreqSeek.setText(mFreqSeek.getProgress() + 50 + "%");
        } else if (index == 5) {
            mFreqSeek.setText(Utils.formatFloat((mFreqSeek.getProgress() + 3) * 0.1f) + "s");
        }
        // While dragging, only the label is updated. The bean is written and sent once, when the
        // finger lifts.
        mFreqSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (index == 0) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + "%");
                } else if (index == 1) {
                    mFreqSeek.setText(Utils.formatFloat((mFreqSeek.getProgress() + 3) * 0.1f) + "s");
                } else if (index == 2) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + 2 + "s");
                } else if (index == 3) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + 50 + "%");
                } else if (index == 4) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + 50 + "%");
                } else if (index == 5) {
                    mFreqSeek.setText(Utils.formatFloat((mFreqSeek.getProgress() + 3) * 0.1f) + "s");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // These are the same conversions as the label: for example, in mode 2 a release at
                // progress 10 sends freq 12. In the period modes, min and max power are taken
                // again from that mode's range bar so the bean matches what is shown.
                if (index == 0) {
                    mBean.maxPower = seekBar.getProgress();
                } else if (index == 1) {
                    mBean.freq = mFreqSeek.getProgress() + 3;
                    mBean.minPower = mPulseSeekBar.getSelectedMinValue();
                    mBean.maxPower = mPulseSeekBar.getSelectedMaxValue();
                } else if (index == 2) {
                    mBean.freq = mFreqSeek.getProgress() + 2;
                    mBean.minPower = mGyreSeekBar.getSelectedMinValue();
                    mBean.maxPower = mGyreSeekBar.getSelectedMaxValue();
                } else if (index == 3) {
                    mBean.maxPower = mFreqSeek.getProgress() + 50;
                } else if (index == 4) {
                    mBean.maxPower = mFreqSeek.getProgress() + 50;
                } else if (index == 5) {
                    mBean.freq = mFreqSeek.getProgress() + 3;
                }

                // Sends the updated bean to each listed device. A device whose sync and first
                // flags are both 0 gets the command 1.5 s later; every other device gets it at
                // once.
                for (final YisunBleBean bean : mBeanList) {
                    if (bean.getIsSync() == 0 && bean.getIsFirst() == 0) {
                        // The runnable reads the shared mBean when it runs, not when it is posted.
                        // Edits made within the 1.5 s therefore go out in this send too.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppProtocol.sendWaveMakeCommand(bean.getAddress(), mBean);
                            }
                        }, 1500L);
                    } else {
                        AppProtocol.sendWaveMakeCommand(bean.getAddress(), mBean);
                    }
                }
            }
        });
        // middle

        mPowerImg = (ImageView) findViewById(R.id.yisun_wave_make_bottom_power_img);
        mPowerView = findViewById(R.id.yisun_wave_make_bottom_power_on_off_layout);
        mTenPauseView = findViewById(R.id.yisun_wave_make_bottom_pause_ten_layout);
        mThirtyPauseView = findViewById(R.id.yisun_wave_make_bottom_pause_thirty_layout);
        mSettingBtn = (Button) findViewById(R.id.yisun_wave_make_settings_btn);

        mWaveMakeImg = (ImageView) findViewById(R.id.yisun_wave_make_wave_img);
        mFrequencyView = findViewById(R.id.yisun_wave_make_frqrenaly_layout);
        mModeTxt = (TextView) findViewById(R.id.yisun_wave_make_mode_txt);
        mPreImg = (ImageView) findViewById(R.id.yisun_wave_make_mode_pre_img);
        mNextImg = (ImageView) findViewById(R.id.yisun_wave_make_mode_next_img);
        mRangeSeekBarLayout = (LinearLayout) findViewById(R.id.yisun_wave_make_range_seekbar_layout);
        // Each range bar starts from bounds 20 and 100. It is added to the layout only when its
        // mode becomes current.
        mPulseSeekBar = new RangeSeekBar<Integer>(20, 100, this);
        mPulseSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // Unlike the main slider, range changes are applied and sent from the change
                // callback itself.
                Log.i(TAG, "mPulseSeekBar.range values: MIN=" + minValue + ", MAX=" + maxValue);
                mPulseSeekBar.setTextColor();
                // Both ends are written together, so the bean never mixes the two ends of one
                // range with values left over from another range bar.
                mBean.maxPower = maxValue;
                mBean.minPower = minValue;
                for (final YisunBleBean bean : mBeanList) {
                    if (bean.getIsSync() == 0 && bean.getIsFirst() == 0) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppProtocol.sendWaveMakeCommand(bean.getAddress(), mBean);
                            }
                        }, 1500L);
                    } else {
                        AppProtocol.sendWaveMakeCommand(bean.getAddress(), mBean);
                    }
                }
            }
        });

        mGyreSeekBar = new RangeSeekBar<Integer>(20, 100, this);
        mGyreSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                Log.i(TAG, "mGyreSeekBar.range values: MIN=" + minValue + ", MAX=" + maxValue);
                mGyreSeekBar.setTextColor();
                mBean.maxPower = maxValue;
                mBean.minPower = minValue;
                for (final YisunBleBean bean : mBeanList) {
                    if (bean.getIsSync() == 0 && bean.getIsFirst() == 0) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppProtocol.sendWaveMakeCommand(bean.getAddress(), mBean);
                            }
                        }, 1500L);
                    } else {
                        AppProtocol.sendWaveMakeCommand(bean.getAddress(), mBean);
                    }
                }
            }
        });

        mRandomSeekBar = new RangeSeekBar<Integer>(20, 100, this);
        mRandomSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                Log.i(TAG, "mGyreSeekBar.range values: MIN=" + minValue + ", MAX=" + maxValue);
                mRandomSeekBar.setTextColor();
                mBean.maxPower = maxValue;
                mBean.minPower = minValue;
                for (final YisunBleBean bean : mBeanList) {
                    if (bean.getIsSync() == 0 && bean.getIsFirst() == 0) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppProtocol.sendWaveMakeCommand(bean.getAddress(), mBean);
                            }
                        }, 1500L);
                    } else {
                        AppProtocol.sendWaveMakeCommand(bean.getAddress(), mBean);
                    }
                }
            }
        });


        // Steps the mode backwards through 5, 0, 1, 2, 3, 4. Each branch saves the slider position
        // of the mode being left, sets up the labels and slider range of the new mode, restores
        // that mode's saved position, and fills the bean.
        mPreImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels the random-image runnable if it is pending, so it cannot replace the
                // picture of the mode just chosen.
                mHandler.removeCallbacks(mRunnable);
                if (index == 0) {
                    // Going back from mode 0 wraps around to mode 5, the random mode.
                    index = 5;
                    mModeTxt.setText(R.string.yisun_wave_make_random_mode);
                    mFreqText.setText(R.string.yisun_dc_dump_frqrenaly);
                    mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_luanliu);
                    mRangeView.setVisibility(View.VISIBLE);
                    mRangeSeekBarLayout.removeAllViews();
                    mRangeSeekBarLayout.addView(mRandomSeekBar);
                    // The position of the mode being left must be read before setMax and
                    // setProgress change the slider.
                    mConstantProgress = mFreqSeek.getProgress();
                    mFreqMinTxt.setText("0.3s");
                    mFreqMaxTxt.setText("2s");
                    // 17 steps cover 0.3 s to 2 s at tenths of a second (progress + 3).
                    mFreqSeek.setMax(17);
                    mBean.mode = 5;
                    mFreqSeek.setProgress(mRandomProgress);
                    // freq is taken after setProgress, so it follows the restored position. For
                    // example, a saved position of 5 gives freq 8.
                    mBean.freq = mFreqSeek.getProgress() + 3;
                    mBean.maxPower = mRandomSeekBar.getSelectedMaxValue();
                    mBean.minPower = mRandomSeekBar.getSelectedMinValue();
                } else if (index == 1) {
                    index = 0;
                    mModeTxt.setText(R.string.yisun_wave_make_constant_wave);
                    mFreqText.setText(R.string.yisun_wave_make_max_power);
                    mWaveMakeImg.setImageResource(R.drawable.yisun_wave_constant_wave_img);
                    mRangeView.setVisibility(View.GONE);
                    mPulseFreqProgress = mFreqSeek.getProgress();
                    mFreqMinTxt.setText("0%");
                    mFreqMaxTxt.setText("100%");
                    mBean.mode = 0;
                    // The power-only modes send freq 0; only maxPower carries the slider value.
                    mBean.freq = 0;
                    mFreqSeek.setMax(100);
                    mFreqSeek.setProgress(mConstantProgress);
                    mBean.maxPower = mFreqSeek.getProgress();
                } else if (index == 2) {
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
                    mBean.maxPower = mPulseSeekBar.getSelectedMaxValue();
                    mBean.minPower = mPulseSeekBar.getSelectedMinValue();
                    mBean.freq = mFreqSeek.getProgress() + 3;
                } else if (index == 3) {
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
                    mBean.maxPower = mGyreSeekBar.getSelectedMaxValue();
                    mBean.minPower = mGyreSeekBar.getSelectedMinValue();
                    mBean.freq = mFreqSeek.getProgress() + 2;
                } else if (index == 4) {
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
                    mBean.maxPower = mFreqSeek.getProgress() + 50;
                    mBean.mode = 3;
                    mBean.freq = 0;
                } else if (index == 5) {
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

                // The label is recomputed after the mode change because the text drawn on the
                // slider does not follow setMax or setProgress by itself.
                if (index == 0) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + "%");
                } else if (index == 1) {
                    mFreqSeek.setText(Utils.formatFloat((mFreqSeek.getProgress() + 3) * 0.1f) + "s");
                } else if (index == 2) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + 2 + "s");
                } else if (index == 3) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + 50 + "%");
                } else if (index == 4) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + 50 + "%");
                } else if (index == 5) {
                    mFreqSeek.setText(Utils.formatFloat((mFreqSeek.getProgress() + 3) * 0.1f) + "s");
                }

                // The new mode and its values go to every listed device, under the same 1.5 s rule
                // as the slider.
                for (final YisunBleBean bean : mBeanList) {
                    if (bean.getIsSync() == 0 && bean.getIsFirst() == 0) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppProtocol.sendWaveMakeCommand(bean.getAddress(), mBean);
                            }
                        }, 1500L);
                    } else {
                        AppProtocol.sendWaveMakeCommand(bean.getAddress(), mBean);
                    }
                }

            }
        });
        // Steps the mode forwards through 1, 2, 3, 4, 5, 0, mirroring the back button. It saves
        // the position of the mode being left, restores the saved position of the next mode, and
        // fills the bean.
        mNextImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandler.removeCallbacks(mRunnable);
                if (index == 0) {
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
                    // The pulse position restored here is the one saved when pulse was last left,
                    // or 0 if pulse has not been shown yet.
                    mFreqSeek.setProgress(mPulseFreqProgress);
                    mBean.mode = 1;
                    mBean.maxPower = mPulseSeekBar.getSelectedMaxValue();
                    mBean.minPower = mPulseSeekBar.getSelectedMinValue();
                    mBean.freq = mFreqSeek.getProgress() + 3;
                } else if (index == 1) {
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
                    // 28 steps cover 2 s to 30 s. For example, a saved position of 8 restores a
                    // freq of 10 s.
                    mFreqSeek.setMax(28);
                    mFreqSeek.setProgress(mGyreFreqProgress);
                    mBean.mode = 2;
                    mBean.maxPower = mGyreSeekBar.getSelectedMaxValue();
                    mBean.minPower = mGyreSeekBar.getSelectedMinValue();
                    mBean.freq = mFreqSeek.getProgress() + 2;
                } else if (index == 2) {
                    index = 3;
                    mModeTxt.setText(R.string.yisun_wave_make_nutrient_transport);
                    mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_nutrient_transport_img);
                    mRangeView.setVisibility(View.GONE);
                    mGyreFreqProgress = mFreqSeek.getProgress();
                    mFreqText.setText(R.string.yisun_wave_make_max_power);
                    mFreqMinTxt.setText("50%");
                    mFreqMaxTxt.setText("100%");
                    mFreqSeek.setMax(50);
                    mFreqSeek.setProgress(mNutrientFreqProgress);
                    // maxPower adds the 50 offset. For example, a position of 20 sends 70.
                    mBean.maxPower = mFreqSeek.getProgress() + 50;
                    mBean.mode = 3;
                } else if (index == 3) {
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
                    mBean.maxPower = mFreqSeek.getProgress() + 50;
                    mBean.mode = 4;
                } else if (index == 4) {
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
                    mFreqSeek.setProgress(mRandomProgress);
                    mBean.freq = mFreqSeek.getProgress() + 3;
                    mBean.maxPower = mRandomSeekBar.getSelectedMaxValue();
                    mBean.minPower = mRandomSeekBar.getSelectedMinValue();
                } else if (index == 5) {
                    // Going forward from mode 5 wraps around to constant wave, where the slider's
                    // 0 to 100 is the power itself.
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
                    mFreqSeek.setText(Utils.formatFloat((mFreqSeek.getProgress() + 3) * 0.1f) + "s");
                } else if (index == 2) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + 2 + "s");
                } else if (index == 3) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + 50 + "%");
                } else if (index == 4) {
                    mFreqSeek.setText(mFreqSeek.getProgress() + 50 + "%");
                } else if (index == 5) {
                    mFreqSeek.setText(Utils.formatFloat((mFreqSeek.getProgress() + 3) * 0.1f) + "s");
                }

                for (final YisunBleBean bean : mBeanList) {
                    if (bean.getIsSync() == 0 && bean.getIsFirst() == 0) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppProtocol.sendWaveMakeCommand(bean.getAddress(), mBean);
                            }
                        }, 1500L);
                    } else {
                        AppProtocol.sendWaveMakeCommand(bean.getAddress(), mBean);
                    }
                }
            }
        });

        // bottom
        mSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current local date and time are taken once, before the loop. Every device,
                // including a delayed one, gets the same clock values from the moment of the
                // click.
                Calendar c = Calendar.getInstance();
                final int mYear = c.get(Calendar.YEAR); // 获取当前年份
                // One is added because Calendar.MONTH counts January as 0. For example, March
                // gives 2, which is sent as 3.
                final int mMonth = c.get(Calendar.MONTH) + 1;// 获取当前月份
                final int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
                final int mHour = c.get(Calendar.HOUR_OF_DAY);
                final int mMinute = c.get(Calendar.MINUTE);
                final int mSecond = c.get(Calendar.SECOND);
                for (final YisunBleBean bean : mBeanList) {
                    if (bean.getIsSync() == 0 && bean.getIsFirst() == 0) {
                        // Devices whose sync and first flags are both 0 get the time command 1.5 s
                        // later; the final locals keep the values captured at the click.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppProtocol.sendWaveMakeSetTimeCommand(bean.getAddress(), mYear, mMonth, mDay, mHour, mMinute, mSecond);
                            }
                        }, 1500L);
                    } else {
                        AppProtocol.sendWaveMakeSetTimeCommand(bean.getAddress(), mYear, mMonth, mDay, mHour, mMinute, mSecond);
                    }
                }
                // The timer screen receives the same device list under the same extra key that
                // this activity read.
                Intent intent = new Intent(YisunWaveMakeActivity.this, YisunWaveMakeTimerActivity.class);
                intent.putParcelableArrayListExtra("connect_address_extra", mBeanList);
                startActivity(intent);
            }
        });
        mPowerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles power. Turning off shows the blocking overlay, whitens both pause
                // labels, disables settings and cancels the random-image runnable. Turning on
                // hides the overlay and re-enables settings.
                if (isPower) {
                    isPower = false;
                    mNoTouchView.setVisibility(View.VISIBLE);
                    mTenPauseTxt.setTextColor(Color.WHITE);
                    mThirtyPauseTxt.setTextColor(Color.WHITE);
                    mSettingBtn.setEnabled(false);
                    mHandler.removeCallbacks(mRunnable);
                    mPowerImg.setImageResource(R.drawable.yisun_wave_make_power_off_img);
                    // Power commands go to every device the Ble singleton reports as connected,
                    // not to mBeanList.
                    AppProtocol.sendPowerOffCommand(Ble.getInstance().getConnetedDevices());
                } else {
                    isPower = true;
                    mSettingBtn.setEnabled(true);
                    mNoTouchView.setVisibility(View.GONE);
                    mPowerImg.setImageResource(R.drawable.yisun_wave_make_power_on_img);
                    AppProtocol.sendPowerOnCommand(Ble.getInstance().getConnetedDevices());
                }
                // Recording the state in the bean makes later wave-make sends carry the current
                // power flag.
                mBean.isPowerOn = isPower;
            }
        });
        mTenPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pause buttons do nothing while power is off.
                if (isPower) {
                    // Toggles the 10-minute pause. Ending it sends a power-on command to resume
                    // and clears pauseTime; starting it dims this label, whitens the 30-minute
                    // label, blocks the controls and sends the pause command.
                    if (isTenPause) {
                        isTenPause = false;

                        mTenPauseTxt.setTextColor(Color.WHITE);
                        mNoTouchView.setVisibility(View.GONE);
                        mSettingBtn.setEnabled(true);
                        AppProtocol.sendPowerOnCommand(Ble.getInstance().getConnetedDevices());
                        mBean.pauseTime = 0;
                    } else {
                        isTenPause = true;
                        // The other pause label is set back to white, so at most one pause label
                        // shows the active color.
                        mThirtyPauseTxt.setTextColor(Color.WHITE);
                        mNoTouchView.setVisibility(View.VISIBLE);
                        mSettingBtn.setEnabled(false);
                        mTenPauseTxt.setTextColor(Color.parseColor("#848789"));
                        AppProtocol.sendPauseTenCommand(Ble.getInstance().getConnetedDevices());
                        // pauseTime holds the pause length in minutes, 10 here and 30 for the
                        // other button, with 0 meaning no pause; refreshView uses the same values.
                        mBean.pauseTime = 10;
                    }
                }
            }
        });

        mThirtyPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPower) {
                    // Same toggle as the 10-minute pause, with 30 minutes and the labels swapped.
                    if (isThirtyPause) {
                        isThirtyPause = false;
                        mThirtyPauseTxt.setTextColor(Color.WHITE);
                        mNoTouchView.setVisibility(View.GONE);
                        mSettingBtn.setEnabled(true);
                        AppProtocol.sendPowerOnCommand(Ble.getInstance().getConnetedDevices());
                        mBean.pauseTime = 0;
                    } else {
                        isThirtyPause = true;
                        mTenPauseTxt.setTextColor(Color.WHITE);
                        mNoTouchView.setVisibility(View.VISIBLE);
                        mSettingBtn.setEnabled(false);
                        mThirtyPauseTxt.setTextColor(Color.parseColor("#848789"));
                        AppProtocol.sendPauseThirtyCommand(Ble.getInstance().getConnetedDevices());
                        mBean.pauseTime = 30;
                    }
                }
            }
        });
    }

    /**
     * Last state reported by a device, filled from an event or a handler message and read only by
     * refreshView. While it is null, refreshView does nothing.
     */
    private YisunWavemakeBean mWaveMakeBean = null;
    /**
     * Serves two purposes: it runs the delayed sends posted by the controls, and its handleMessage
     * takes a YisunWavemakeBean from msg.obj and applies it like onEvent does.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mWaveMakeBean = (YisunWavemakeBean) msg.obj;
            refreshView();
        }
    };

    /**
     * Copies the reported state onto the screen and into mBean.mode, index and the saved position
     * of the reported mode. For the range modes, it also moves that mode's range bar to the
     * reported min and max.
     */
    private void refreshView() {
        if (mWaveMakeBean != null) {
            // A new dialog is shown on every refresh in which the danger flag is set.
            if (mWaveMakeBean.isDanger) {
                AlertDialog dialog = new AlertDialog.Builder(YisunWaveMakeActivity.this).setMessage(R.string.yisun_danger_title)
                        .setPositiveButton(R.string.btn_sure, null).create();
                dialog.show();
            }

            // Power off, or any non-zero pauseTime, blocks the controls and disables settings, as
            // the power and pause buttons do. The buttons then toggle from the reported state.
            isPower = mWaveMakeBean.isPowerOn;
            // Only the exact values 10 and 30 set a pause flag. Any other non-zero value still
            // blocks the controls through the check below.
            isTenPause = mWaveMakeBean.pauseTime == 10;
            isThirtyPause = mWaveMakeBean.pauseTime == 30;
            if (mWaveMakeBean.pauseTime != 0 || !isPower) {
                mNoTouchView.setVisibility(View.VISIBLE);
                mSettingBtn.setEnabled(false);
            } else {
                mNoTouchView.setVisibility(View.GONE);
                mSettingBtn.setEnabled(true);
            }

            // The pause labels show the pause state only while power is on. With power off, both
            // labels are white.
            if (!mWaveMakeBean.isPowerOn) {
                mPowerImg.setImageResource(R.drawable.yisun_wave_make_power_off_img);
                mTenPauseTxt.setTextColor(Color.WHITE);
                mThirtyPauseTxt.setTextColor(Color.WHITE);
            } else {
                mPowerImg.setImageResource(R.drawable.yisun_wave_make_power_on_img);
                if (mWaveMakeBean.pauseTime == 30) {
                    mTenPauseTxt.setTextColor(Color.WHITE);
                    mThirtyPauseTxt.setTextColor(Color.parseColor("#848789"));
                } else if (mWaveMakeBean.pauseTime == 10) {
                    mTenPauseTxt.setTextColor(Color.parseColor("#848789"));
                    mThirtyPauseTxt.setTextColor(Color.WHITE);
                } else {
                    mTenPauseTxt.setTextColor(Color.WHITE);
                    mThirtyPauseTxt.setTextColor(Color.WHITE);
                }
            }
            // Cancels any pending random-image swap so it cannot replace the picture of the
            // reported mode.
            mHandler.removeCallbacks(mRunnable);
            // Each branch converts a device value back into a slider position by removing the
            // offset the sending side added. Only mBean.mode is copied into the outgoing bean; its
            // power and freq fields keep their last values.
            if (mWaveMakeBean.mode == 0) {
                index = 0;
                mModeTxt.setText(R.string.yisun_wave_make_constant_wave);
                mRangeView.setVisibility(View.GONE);
                mBean.mode = 0;
                mFreqSeek.setMax(100);
                mFreqText.setText(R.string.yisun_wave_make_max_power);
                mFreqSeek.setProgress(mWaveMakeBean.maxPower);
                mFreqMaxTxt.setText("100%");
                mFreqMinTxt.setText("0%");
                mConstantProgress = mFreqSeek.getProgress();
                mWaveMakeImg.setImageResource(R.drawable.yisun_wave_constant_wave_img);
            } else if (mWaveMakeBean.mode == 1) {
                index = 1;
                mModeTxt.setText(R.string.yisun_wave_make_pulse_wave);
                mRangeView.setVisibility(View.VISIBLE);
                mBean.mode = 1;
                mFreqText.setText(R.string.yisun_dc_dump_frqrenaly);
                mFreqSeek.setMax(17);
                // For example, a reported freq of 10 gives progress 7, which the label shows as
                // 1.0 s.
                mFreqSeek.setProgress(mWaveMakeBean.freq - 3);
                mFreqMinTxt.setText("0.3s");
                mFreqMaxTxt.setText("2s");

                mPulseSeekBar.setSelectedMaxValue(mWaveMakeBean.maxPower);
                mPulseSeekBar.setSelectedMinValue(mWaveMakeBean.minPower);
                mPulseFreqProgress = mFreqSeek.getProgress();
                mRangeSeekBarLayout.removeAllViews();
                mRangeSeekBarLayout.addView(mPulseSeekBar);
                mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_pulse_wave_img);
            } else if (mWaveMakeBean.mode == 2) {
                index = 2;
                mModeTxt.setText(R.string.yisun_wave_make_gyre_wave);
                mRangeView.setVisibility(View.VISIBLE);
                mBean.mode = 2;
                mFreqText.setText(R.string.yisun_dc_dump_frqrenaly);
                mFreqSeek.setMax(28);
                // For example, a reported gyre freq of 12 s gives progress 10.
                mFreqSeek.setProgress(mWaveMakeBean.freq - 2);
                mFreqMaxTxt.setText("30s");
                mFreqMinTxt.setText("2s");
                mGyreSeekBar.setSelectedMaxValue(mWaveMakeBean.maxPower);
                mGyreSeekBar.setSelectedMinValue(mWaveMakeBean.minPower);
                mGyreFreqProgress = mFreqSeek.getProgress();
                mRangeSeekBarLayout.removeAllViews();
                mRangeSeekBarLayout.addView(mGyreSeekBar);
                mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_gyre_mode_img);
            } else if (mWaveMakeBean.mode == 3) {
                index = 3;
                mModeTxt.setText(R.string.yisun_wave_make_nutrient_transport);
                mRangeView.setVisibility(View.GONE);
                mBean.mode = 3;
                mFreqText.setText(R.string.yisun_wave_make_max_power);
                mFreqSeek.setMax(50);
                // For example, a reported maxPower of 80 gives progress 30, which is stored as the
                // saved nutrient position.
                mFreqSeek.setProgress(mWaveMakeBean.maxPower - 50);
                mFreqMaxTxt.setText("100%");
                mFreqMinTxt.setText("50%");
                mNutrientFreqProgress = mFreqSeek.getProgress();
                mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_nutrient_transport_img);
            } else if (mWaveMakeBean.mode == 4) {
                index = 4;
                mModeTxt.setText(R.string.yisun_wave_make_tidal_swell);
                mRangeView.setVisibility(View.GONE);
                mBean.mode = 4;
                mFreqText.setText(R.string.yisun_wave_make_max_power);
                mFreqSeek.setMax(50);
                mFreqSeek.setProgress(mWaveMakeBean.maxPower - 50);
                mFreqMaxTxt.setText("100%");
                mFreqMinTxt.setText("50%");
                mTidalFrqProgress = mFreqSeek.getProgress();
                mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_tidal_swell_img);
            } else if (mWaveMakeBean.mode == 5) {
                index = 5;
                mModeTxt.setText(R.string.yisun_wave_make_random_mode);
                mRangeView.setVisibility(View.VISIBLE);
                mBean.mode = 5;
                mFreqText.setText(R.string.yisun_dc_dump_frqrenaly);
                mFreqText.setText(R.string.yisun_dc_dump_frqrenaly);
                mFreqSeek.setMax(17);
                mFreqSeek.setProgress(mWaveMakeBean.freq - 3);
                mFreqMinTxt.setText("0.3s");
                mFreqMaxTxt.setText("2s");

                mRandomProgress = mFreqSeek.getProgress();
                mRandomSeekBar.setSelectedMaxValue(mWaveMakeBean.maxPower);
                mRandomSeekBar.setSelectedMinValue(mWaveMakeBean.minPower);

                mRangeSeekBarLayout.removeAllViews();
                mRangeSeekBarLayout.addView(mRandomSeekBar);
                mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_luanliu);
            }
            // A mode outside 0 to 5 matches no branch above, so index keeps its previous value and
            // the label uses that mode's formula.
            if (index == 0) {
                mFreqSeek.setText(mFreqSeek.getProgress() + "%");
            } else if (index == 1) {
                mFreqSeek.setText(Utils.formatFloat((mFreqSeek.getProgress() + 3) * 0.1f) + "s");
            } else if (index == 2) {
                mFreqSeek.setText(mFreqSeek.getProgress() + 2 + "s");
            } else if (index == 3) {
                mFreqSeek.setText(mFreqSeek.getProgress() + 50 + "%");
            } else if (index == 4) {
                mFreqSeek.setText(mFreqSeek.getProgress() + 50 + "%");
            } else if (index == 5) {
                mFreqSeek.setText(Utils.formatFloat((mFreqSeek.getProgress() + 3) * 0.1f) + "s");
            }
        }
    }

    /**
     * Picks a mode picture at random. nextInt(6) yields 0 to 5, and only 0 to 4 change the image,
     * so a 5 leaves the current picture unchanged.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            Random random = new Random();
            int mode = random.nextInt(6);
            if (mode == 0) {
                mWaveMakeImg.setImageResource(R.drawable.yisun_wave_constant_wave_img);
            } else if (mode == 1) {
                mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_pulse_wave_img);
            } else if (mode == 2) {
                mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_gyre_mode_img);
            } else if (mode == 3) {
                mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_nutrient_transport_img);
            } else if (mode == 4) {
                mWaveMakeImg.setImageResource(R.drawable.yisun_wave_make_tidal_swell_img);
            }
        }
    };
}
