/*
 * Custom title bar whose child views come from the inflated layout. Getters hand those views to
 * the host screen to configure. onFinishInflate looks the views up by id, loads the show and hide
 * animations and fetches the input method service, so none of these exist before inflation
 * finishes. Tapping the close icon plays the hide animation on the search area and hides the
 * keyboard. When that animation ends, the bar goes back to its title state and the search text is
 * cleared.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zl.bulogame.util.CrashHandler;
import com.zl.bulogame.jianhaoyly.R;

/**
 * 自定义标题栏
 * 
 */

public class TitleBar extends RelativeLayout implements View.OnClickListener, Animation.AnimationListener {
	/**
	 * Kept from whichever constructor ran, and used later to load the animations and get the input
	 * method service.
	 */
	private Context context;
	private Button leftButton;
	private View leftLayout;
	private TextView backTitle;
	private TextView titleView;
	private Button rightButton;
	private View rightLayout;
	/**
	 * Search area that takes the title's place. It is hidden again when hideAnim ends.
	 */
	private RelativeLayout searchLayout;
	private EditText searchEdit;
	private ImageView closeSearchIcon;
	private String tag="TitleBar";
	private Animation showAnim;
	private Animation hideAnim;
	private InputMethodManager inputMethodManager;

	public TitleBar(Context context) {
		super(context);
		this.context = context;
	}
	
	public TitleBar(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	this.context = context;
    }
    
	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Each id must exist in the inflated layout. A missing view leaves its field null, and for
		// closeSearchIcon the setOnClickListener call below would then throw.
		leftButton = (Button) findViewById(R.id.btn_left);
		leftLayout = (View) findViewById(R.id.layout_left);
		titleView = (TextView) findViewById(R.id.tv_title);		
		rightButton = (Button) findViewById(R.id.btn_right);
		rightLayout = (View) findViewById(R.id.layout_right);
		searchLayout = (RelativeLayout) findViewById(R.id.layout_search);
		searchEdit = (EditText) findViewById(R.id.et_search);
		closeSearchIcon = (ImageView) findViewById(R.id.iv_close_search);
		closeSearchIcon.setOnClickListener(this);
		initAnim();
		inputMethodManager=(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	private void initAnim() {
		showAnim = AnimationUtils.loadAnimation(context, R.anim.grow_from_right);
		hideAnim = AnimationUtils.loadAnimation(context, R.anim.hide_to_right);
		// Only hideAnim gets this listener here, so onAnimationEnd resets the bar after the search
		// area slides out.
		hideAnim.setAnimationListener(this);
	}
	
	
	public Button getLeftButton() {
		return leftButton;
	}
	
	public View getLeftLayout() {
		return leftLayout;
	}
	
	public TextView getTitle() {
		return titleView;
	}

	public Button getRightButton() {
		return rightButton;
	}
	
	public View getRightLayout() {
		return rightLayout;
	}

	public EditText getSearchEdit() {
		return searchEdit;
	}
	
	public ImageView getCloseSearch() {
		return closeSearchIcon;
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		titleView.setVisibility(VISIBLE);
		searchLayout.setVisibility(GONE);
		rightButton.setVisibility(VISIBLE);
		searchEdit.setText("");
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_close_search:
			searchLayout.startAnimation(hideAnim);
			// This hides the keyboard whether or not it is showing at that moment.
			inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			break;
		}
		
		// This case runs only if something sets this bar as the right button's click listener,
		// because onFinishInflate registers it on the close icon alone.
		switch (view.getId()) {
		case R.id.btn_right:
			CrashHandler.logDebug(tag, "分类");
			break;
		}
		
	}

	/**
	 * Null until setBackTitle is called, because onFinishInflate does not look this view up.
	 */
	public TextView getBackTitle() {
		return backTitle;
	}

	public void setBackTitle(TextView backTitle) {
		this.backTitle = backTitle;
	}
	
}
