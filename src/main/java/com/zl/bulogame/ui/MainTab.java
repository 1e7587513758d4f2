/*
 * Hosts the four main sections as activities in a TabHost and shows unread badges on two of the
 * tab indicators. onCreate records under isHalfSizePic whether the screen fits 480x854, builds the
 * tabs, and registers four broadcast receivers that onDestroy unregisters. Broadcasts show the
 * badges, and switching to the matching tab hides them. A back-to-login broadcast sends the exit
 * broadcast, which finishes this activity, and then opens Login. The static tabHost lets other
 * code switch tabs through setIndicate, and a tab_index extra on the starting or a new intent
 * picks the tab.
 */
package com.zl.bulogame.ui;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zl.bulogame.PrefsHelper;
import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.util.CrashHandler;

public class MainTab extends TabActivity {

    private Intent gameDiscuzIntent; // 社区
    private Intent chatRoomsIntent; // 群聊
    private Intent dynamicIntent; // 圈子
    private Intent moreIntent; // 更多

    /**
     * Static so setIndicate works without an instance; it is usable only after setupIntent has
     * run, and it holds the host of the latest MainTab created.
     */
    public static TabHost tabHost;

    private int screenWidth = 0;
    private int screenHeight = 0;
    private LinearLayout progressLayout;
    /**
     * Time of the back press that last showed the exit toast; it starts at 0, so the first press
     * always shows the toast.
     */
    private long lastBackPressTime = 0;

    public static void setIndicate(int index) {
        tabHost.setCurrentTab(index);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main_tab);
        
        CrashHandler.logDebug("App", "MainTab恢复");
        
        progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
        TextView showText = (TextView) progressLayout.findViewById(R.id.show_tv);
        showText.setText("加载个人信息");

        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both sizes must fit for the flag to be true: 480x800 sets true, 540x960 sets false, and
        // so does a landscape 854x480 because its width exceeds 480. The flag is rewritten on
        // every creation.
        if (screenWidth <= 480 && screenHeight <= 854) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean("isHalfSizePic", true);
            editor.commit();
        }else{
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean("isHalfSizePic", false);
            editor.commit();
        }

        // prepareIntent must come first because setupIntent uses the four intents as tab contents.
        prepareIntent();
        setupIntent();

        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        int densityDpi = mDisplayMetrics.densityDpi;
        CrashHandler.logDebug("MainTab", "width " + mDisplayMetrics.widthPixels);

        CrashHandler.logDebug("MainTab", "dpi " + densityDpi);
        // The receivers are registered after setupIntent, so the badge views they change already
        // exist.
        IntentFilter filter = new IntentFilter("refresh_chatroom_unread_action");
        chatRoomUnreadReceiver = new UpdateChatRoomUnreadCount();
        registerReceiver(chatRoomUnreadReceiver, filter);

        IntentFilter sessionfilter = new IntentFilter("refresh_session_unread_action");
        unreadReceiver = new UpdateUnreadCount();
        registerReceiver(unreadReceiver, sessionfilter);

        IntentFilter backToLoginIntentFilter = new IntentFilter("Back_To_Login_Activity");
        backToLoginReceiver = new BackToLoginReceiver();
        registerReceiver(backToLoginReceiver, backToLoginIntentFilter);
        
        IntentFilter exitIntentFilter = new IntentFilter("application_exit");
        exitReceiver = new ExitBroadcastReceiver();
        registerReceiver(exitReceiver, exitIntentFilter);
        
        // Only a tab_index above 0 switches tab, so 0 or a missing extra leaves the first tab
        // selected.
        int extra = getIntent().getIntExtra("tab_index", 0);
        if(extra > 0){
            tabHost.setCurrentTab(extra);
        }
    }

    // a notification brings the running tabs to the front (SINGLE_TOP) with its tab
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int extra = intent.getIntExtra("tab_index", 0);
        if(extra > 0){
            // the room hides the tab bar while its member list is open; the room hides it again when it is chosen
            showBottomMenu();
            tabHost.setCurrentTab(extra);
        }
    }

    private void prepareIntent() {
        gameDiscuzIntent = new Intent(this, GameDiscuz.class);
        chatRoomsIntent = new Intent(this, ChatRooms.class);
        dynamicIntent = new Intent(this, Dynamic.class);
        moreIntent = new Intent(this, More.class);
    }

    private void setupIntent() {
        tabHost = getTabHost();
        // Tags act as ids in onTabChanged, so renaming one here needs the same change there; the
        // order of adding gives indices 0 to 3, which tab_index, setIndicate and onActivityResult
        // use.
        tabHost.addTab(tabHost.newTabSpec("社区").setIndicator(buildIndicator(1))
                .setContent(gameDiscuzIntent));
        tabHost.addTab(tabHost.newTabSpec("群聊").setIndicator(buildIndicator(2))
                .setContent(chatRoomsIntent));
        tabHost.addTab(tabHost.newTabSpec("圈子").setIndicator(buildIndicator(3))
                .setContent(dynamicIntent));

        tabHost.addTab(tabHost.newTabSpec("更多").setIndicator(buildIndicator(4))
                .setContent(moreIntent));


         tabHost.setOnTabChangedListener(new OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Opening the third tab zeroes unread_count_sms and hides its badge, so
                // UpdateUnreadCount shows the badge again only after the count rises; opening the
                // second tab only hides its badge.
                if (tabId.equals("圈子")) {
                    PrefsHelper.putInt("unread_count_sms", 0);
                    nearbyNewIcon.setVisibility(View.GONE);
                }else if (tabId.equals("群聊")){
                    dynamicNewMessage.setVisibility(View.GONE);
                }
            }
         });
    }

    /**
     * Inflates the indicator for tab numbers 1 to 4 and keeps the badge views of tabs 2 and 3 in
     * fields; any other number returns null.
     */
    private View buildIndicator(int tabId) {
        View vi = null;
        switch (tabId) {
        case 1:
            vi = LayoutInflater.from(this).inflate(R.layout.main_tab_discuz,
                    null, false);

            break;

        case 2:
            vi = LayoutInflater.from(this).inflate(R.layout.main_tab_dynamic,
                    null, false);
            dynamicNewMessage = (View)vi.findViewById(R.id.iv_new_message);
            break;

        case 3:
            vi = LayoutInflater.from(this).inflate(R.layout.main_tab_nearby,
                    null, false);
            nearbyNewIcon = vi.findViewById(R.id.icon_new);

            break;
        case 4:
            vi = LayoutInflater.from(this).inflate(R.layout.main_tab_more, null,
                    false);
            break;

        default:
            break;
        }
        return vi;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver registered in onCreate is unregistered exactly once here, so the two lists
        // must stay paired.
        unregisterReceiver(chatRoomUnreadReceiver);
        unregisterReceiver(unreadReceiver);
        unregisterReceiver(backToLoginReceiver);
        unregisterReceiver(exitReceiver);
        System.gc();
        
        CrashHandler.logDebug("MainTab", "MainTab销毁");
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        CrashHandler.logDebug("MainTab", "MainTab恢复");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void hideBottomMenu() {
        // onNewIntent shows this row again before it switches tab.
        this.getTabWidget().setVisibility(View.GONE);
    }

    public void showBottomMenu() {
        this.getTabWidget().setVisibility(View.VISIBLE);
    }

    /**
     * Kept in fields so that onDestroy unregisters the same instances.
     */
    private UpdateChatRoomUnreadCount chatRoomUnreadReceiver;
    private UpdateUnreadCount unreadReceiver;
    private BackToLoginReceiver backToLoginReceiver;
    private ExitBroadcastReceiver exitReceiver;
    
    /**
     * Shows the second tab's badge on every chatroom-unread broadcast, with no count check.
     */
    private class UpdateChatRoomUnreadCount extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
           dynamicNewMessage.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Badge views set by buildIndicator; they stay null until setupIntent has run.
     */
    View nearbyNewIcon;
    View dynamicNewMessage;
    private class UpdateUnreadCount extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // the user's own letter refreshes the session too: only an unread one lights the tab
            if (action.equals("refresh_session_unread_action") && PrefsHelper.getInt("unread_count_sms", 0) > 0) {
                nearbyNewIcon.setVisibility(View.VISIBLE);
            } 
        }

    }
    
    /**
     * Sends application_exit, which ExitBroadcastReceiver handles by finishing this MainTab, and
     * then starts Login from the receiving context.
     */
    public class BackToLoginReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("Back_To_Login_Activity")) {
                //当收到该广播时，触发应用结束广播，关闭mainTab；同时进入登陆页面
                context.sendBroadcast(new Intent("application_exit"));
                
                Intent backToLoginIntent = new Intent();
                backToLoginIntent.setClass(context, Login.class);
                context.startActivity(backToLoginIntent);
            }
        }
    }
    
    public class ExitBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any component that sends application_exit also closes this activity.
            if (action.equals("application_exit")) {
                //mainTab 结束
                MainTab.this.finish();
            }
        }

    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flg = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Exits only when a press comes within 1000 ms of the one that showed the toast:
            // presses at t=0 and t=700 exit, while t=0 and t=1500 just show the toast again and
            // restart the window. A gap of exactly 1000 also exits. Back is always consumed.
            if (System.currentTimeMillis() - lastBackPressTime > 1000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
            }
        } else {
            flg = super.onKeyDown(keyCode, event);
        }
        return flg;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK switches to the tab whose index equals requestCode.
        if(resultCode != RESULT_OK){
            tabHost.setCurrentTab(requestCode);
        }
        
    }
}
