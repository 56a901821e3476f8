/*
 * Settings screen with a restore action and a home button. Tapping restore clears every entry in
 * the app's shared preferences file and shows a confirmation toast. Tapping home marks the home
 * icon, opens MainActivity, overrides the transition and finishes this screen.
 */
package waterpump.yisun.com.yisunwaterpump;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public class YisunSystemActivity extends Activity {
    private SharedPreferences sp;
    /**
     * One editor is created in onCreate and reused for every restore tap.
     */
    private SharedPreferences.Editor edit;
    private ImageView mHome;
    private ImageView mSystem;
    private View mRestore;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yisun_system_layout);
        // This is the same file name the restore action clears.
        sp = getSharedPreferences("yisun_water_pump_share", MODE_PRIVATE);
        edit = sp.edit();
        initView();
    }

    private void initView() {
        mHome = (ImageView) findViewById(R.id.yisun_main_home_btn);
        mSystem = (ImageView) findViewById(R.id.yisun_main_sys_btn);
        mRestore = findViewById(R.id.yisun_system_restore_layout);
        mHome.setImageResource(R.drawable.yisun_main_home);
        mSystem.setImageResource(R.drawable.yisun_main_sys_selected);
        mRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear() removes all keys once committed, and commit writes synchronously on the
                // UI thread before the toast is built.
                edit.clear();
                edit.commit();
                // The toast is created with null text, and its message is then set from the string
                // resource.
                Toast mToast = Toast.makeText(YisunSystemActivity.this, null, Toast.LENGTH_SHORT);
                mToast.setText(getResources().getString(R.string.yisun_system_restore_success_txt));
                mToast.show();
            }
        });
        mHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSystem.setImageResource(R.drawable.yisun_main_sys);
                mHome.setImageResource(R.drawable.yisun_main_home_selected);
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                overridePendingTransition(-1, -1);
                // Finishing removes this screen, so going back from MainActivity does not return
                // here.
                finish();
            }
        });
    }
}
