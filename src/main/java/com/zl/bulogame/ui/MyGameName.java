/*
 * Lets the user pick a game name and logo from the entries returned by GameNameUtil.getGameNames,
 * shown in a grid. A tap returns that entry's name and icon string to the caller as a RESULT_OK
 * result and closes the screen. Each cell maps the icon string to a drawable through
 * GameNameUtil.getIconResId. If the list is null, no adapter is attached and the grid stays empty.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zl.bulogame.util.BitmapUtil;
import com.zl.bulogame.util.GameNameUtil;
import com.zl.bulogame.jianhaoyly.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的游戏名
 */
public class MyGameName extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

    private TitleBar titleBar;
    private GridView gridView;
    private JSONArray gameNames;
    private LayoutInflater inflater;
    private ViewAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_game_name);

        adapter = new ViewAdapter();
        inflater = getLayoutInflater();

        titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
        titleBar.getTitle().setText("我的游戏LOGO");
        titleBar.getLeftButton().setOnClickListener(this);
        titleBar.getRightButton().setVisibility(View.INVISIBLE);

        gridView = (GridView) findViewById(R.id.gv_game_name);
        gridView.setOnItemClickListener(this);
        // Attaches the adapter only when the list exists, because getCount calls
        // gameNames.length() and would fail on null.
        gameNames = GameNameUtil.getGameNames(getApplicationContext());
        if (gameNames != null) {
            gridView.setAdapter(adapter);
        }
    }
    /**
     * 选择之后返回两个参数（游戏名字、logo=>icon）
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The adapter shows gameNames one to one, so the position picks the tapped entry
            // directly.
            JSONObject jsonObject = gameNames.getJSONObject(position);
            Intent intent = new Intent();
            intent.putExtra("name", jsonObject.getString("name"));
            intent.putExtra("icon", jsonObject.getString("icon"));
            setResult(RESULT_OK, intent);
            finish();
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BitmapUtil.recycle(gridView);
        System.gc();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
        }
    }

    private class ViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return gameNames.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the entry; onItemClick reads gameNames itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.game_name_item, null);
                holder = new ViewHolder();
                holder.logo = (ImageView) convertView.findViewById(R.id.iv_logo);
                holder.name = (TextView) convertView.findViewById(R.id.txt_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject jsonObject;
            try {
                jsonObject = gameNames.getJSONObject(position);
                holder.name.setText(jsonObject.getString("name"));
                // The icon string is turned into a drawable resource id through GameNameUtil.
                int iconId = GameNameUtil.getIconResId(jsonObject.getString("icon"));
                holder.logo.setImageResource(iconId);
            } catch (JSONException e) {
                e.printStackTrace();
                holder.name.setText("无法显示");
                holder.logo.setImageResource(R.drawable.ic_launcher);
            }
            return convertView;
        }
    }
    static class ViewHolder {
        TextView name;
        ImageView logo;
    }
}
