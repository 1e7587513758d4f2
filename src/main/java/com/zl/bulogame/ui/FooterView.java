/*
 * Footer row with a spinner and a status text, both found among its children once inflation ends.
 * startLoading and stopLoading apply their change at once on the main thread and otherwise post it
 * to the view's queue, so they can be called from any thread.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zl.bulogame.jianhaoyly.R;

public class FooterView extends LinearLayout{
	ProgressBar progressBar;
	TextView loadText;
	public FooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FooterView(Context context) {
		super(context);
	}
	 
    /**
     * The children exist only after inflation, so both fields stay null until this runs and the
     * two methods must not be called earlier.
     */
    @Override  
    protected void onFinishInflate() {  
        super.onFinishInflate();  
        progressBar = (ProgressBar) findViewById(R.id.iv_progress);
        loadText = (TextView) findViewById(R.id.bt_load);
    }
    
    public void startLoading(){
    	if(Looper.myLooper() == Looper.getMainLooper()){
    		loadText.setText("卖命加载中...");
			progressBar.setVisibility(VISIBLE);
    	}else{
    		post(new Runnable(){
				@Override
				public void run() {
					loadText.setText("卖命加载中...");
					progressBar.setVisibility(VISIBLE);
				}
    		});
    	}
    }
    
    public void stopLoading(final String text){
    	if(Looper.myLooper() == Looper.getMainLooper()){
    		progressBar.setVisibility(GONE);
			loadText.setText(text);
    	}else{
    		post(new Runnable(){
				@Override
				public void run() {
					progressBar.setVisibility(GONE);
		    		loadText.setText(text);
				}
			});
    		
    	}
    }
}
