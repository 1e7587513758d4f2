/*
 * Builds an emoji picker panel entirely in code. At construction it reads the emoji drawable ids
 * by reflection and groups them into categories, then stacks a seven-column grid above a bar with
 * one tab per category plus a delete key. The shared field shownEmojis is the array the adapter
 * draws and the grid click reads, and only showCategory replaces it. Clicks on emojis and on the
 * delete key go to the single listener set by setOnEmojiClickListener, and are dropped while none
 * is set.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zl.bulogame.jianhaoyly.R;
import com.zl.bulogame.resources.AppResources;
import com.zl.bulogame.util.Tools;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 表情面板: a grid of the ef####ef emoji drawables with a row of category tabs and a delete key
 * below it. The categories are the groups of names that share their first two digits (ef00xx is
 * the smiley group). A tap on an emoji reports its drawable id, whose resource name is the tag
 * text that EmojiParser turns back into the picture.
 */
public class EmojiLayout extends LinearLayout {

	public interface OnEmojiClickListener {
		void onEmojiClick(int resId);

		void onEmojiDeleteClick();
	}

	/**
	 * Names are exactly ef, four digits, ef. This fixed form lets loadCategories sort by name and
	 * take characters 2 to 4 as the group key.
	 */
	private static final Pattern EMOJI_NAME = Pattern.compile("ef\\d{4}ef");

	private OnEmojiClickListener onEmojiClickListener;
	private final List<int[]> categories = new ArrayList<int[]>();
	private final List<View> tabs = new ArrayList<View>();
	/**
	 * Starts empty, so the adapter reports no items if no emoji fields are found and showCategory
	 * never runs.
	 */
	private int[] shownEmojis = new int[0];
	private final GridView grid;
	private final EmojiAdapter adapter = new EmojiAdapter();
	private final int emojiSize;
	private final int defaultHeight;

	public EmojiLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		emojiSize = Tools.dpToPx(context, 32.0F);
		defaultHeight = Tools.dpToPx(context, 200.0F);
		// Must run before the tab bar is built, since the loop below makes one tab per category.
		loadCategories();

		grid = new GridView(context);
		grid.setNumColumns(7);
		grid.setGravity(Gravity.CENTER);
		grid.setVerticalSpacing(Tools.dpToPx(context, 6.0F));
		grid.setSelector(android.R.color.transparent);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (onEmojiClickListener != null) {
					onEmojiClickListener.onEmojiClick(shownEmojis[position]);
				}
			}
		});
		// Height 0 with weight 1 lets the grid take whatever height the tab bar leaves inside the
		// panel.
		addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0F));

		LinearLayout tabBar = new LinearLayout(context);
		tabBar.setOrientation(HORIZONTAL);
		int tabHeight = Tools.dpToPx(context, 40.0F);
		int padding = Tools.dpToPx(context, 6.0F);
		for (int i = 0; i < categories.size(); i++) {
			final int index = i;
			ImageView tab = new ImageView(context);
			// A tab's icon is the first emoji of its category.
			tab.setImageResource(categories.get(i)[0]);
			tab.setBackgroundResource(R.drawable.emoji_category_background);
			tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			tab.setPadding(padding, padding, padding, padding);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showCategory(index);
				}
			});
			tabs.add(tab);
			tabBar.addView(tab, new LayoutParams(0, tabHeight, 1.0F));
		}
		ImageView deleteKey = new ImageView(context);
		deleteKey.setImageResource(R.drawable.emoji_delete_selector);
		deleteKey.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		deleteKey.setPadding(padding, padding, padding, padding);
		deleteKey.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onEmojiClickListener != null) {
					onEmojiClickListener.onEmojiDeleteClick();
				}
			}
		});
		tabBar.addView(deleteKey, new LayoutParams(0, tabHeight, 1.0F));
		addView(tabBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Selects the first group, the one with the lowest two digits after sorting; skipped when
		// there are no groups.
		if (!categories.isEmpty()) {
			showCategory(0);
		}
	}

	public void setOnEmojiClickListener(OnEmojiClickListener listener) {
		this.onEmojiClickListener = listener;
	}

	/**
	 * The tab of the smiley group, the first one; clicking it shows that group.
	 */
	public View getSmile() {
		return tabs.get(0);
	}

	private void showCategory(int index) {
		// Swaps the data the adapter reads, marks only the matching tab selected, refreshes the
		// grid, then scrolls it back to the top.
		shownEmojis = categories.get(index);
		for (int i = 0; i < tabs.size(); i++) {
			tabs.get(i).setSelected(i == index);
		}
		adapter.notifyDataSetChanged();
		grid.setSelection(0);
	}

	/**
	 * Collects the emoji ids from AppResources.Drawable in name order and splits them where the
	 * first two digits of the name change.
	 */
	private void loadCategories() {
		Field[] fields = AppResources.Drawable.class.getDeclaredFields();
		List<Field> emojis = new ArrayList<Field>();
		for (int i = 0; i < fields.length; i++) {
			if (Modifier.isStatic(fields[i].getModifiers())
					&& EMOJI_NAME.matcher(fields[i].getName()).matches()) {
				emojis.add(fields[i]);
			}
		}
		// getDeclaredFields returns fields in no set order, so the names are sorted to make each
		// group's entries adjacent.
		Field[] sorted = emojis.toArray(new Field[emojis.size()]);
		Arrays.sort(sorted, new Comparator<Field>() {
			@Override
			public int compare(Field a, Field b) {
				return a.getName().compareTo(b.getName());
			}
		});
		List<Integer> group = new ArrayList<Integer>();
		String groupKey = null;
		for (int i = 0; i < sorted.length; i++) {
			String key = sorted[i].getName().substring(2, 4);
			// A new key closes the group so far. For example ef0001ef, ef0002ef and ef0101ef give
			// the keys 00, 00 and 01, so they form the groups [first two ids] and [third id].
			if (groupKey != null && !groupKey.equals(key)) {
				categories.add(toArray(group));
				group.clear();
			}
			groupKey = key;
			try {
				// Static fields are read with a null instance.
				group.add(sorted[i].getInt(null));
			} catch (IllegalAccessException e) {
				// public constants are always readable
			}
		}
		// The last group has no following key to close it, so it is added here. With no matching
		// fields the group list stays empty and nothing is added.
		if (!group.isEmpty()) {
			categories.add(toArray(group));
		}
	}

	private static int[] toArray(List<Integer> list) {
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i);
		}
		return result;
	}

	/**
	 * Without a fixed height from the layout the panel takes a default height, so that the grid,
	 * which is stretched to fill it, shows several rows.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		if (mode != MeasureSpec.EXACTLY) {
			int height = defaultHeight;
			// Under AT_MOST the 200dp default is capped by the limit, so 150dp available gives
			// 150dp. Under UNSPECIFIED the full default is used, and an EXACTLY size passes
			// through unchanged.
			if (mode == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private class EmojiAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return shownEmojis.length;
		}

		@Override
		public Object getItem(int position) {
			return shownEmojis[position];
		}

		@Override
		public long getItemId(int position) {
			return shownEmojis[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are ImageViews made below, so the cast holds; only new cells get the
			// size and scale type set.
			ImageView view = (ImageView) convertView;
			if (view == null) {
				view = new ImageView(getContext());
				view.setLayoutParams(new GridView.LayoutParams(emojiSize, emojiSize));
				view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			view.setImageResource(shownEmojis[position]);
			return view;
		}
	}
}
