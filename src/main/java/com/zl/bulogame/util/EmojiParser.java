package com.zl.bulogame.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.zl.bulogame.resources.AppResources;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiParser {

	/**
	 * Each tag is resolved by reflection to a field of AppResources.Drawable. An unknown name
	 * throws and stops the whole pass, leaving only the spans already set.
	 */
	public static void replaceEmojis(Context context, SpannableString spannableString, Pattern p,
			int startPos, int emotionSize) throws IllegalAccessException, NoSuchFieldException {

		Matcher m = p.matcher(spannableString);
		while (m.find()) {
			String tempText = m.group();
			// The matcher always scans from the start of the text, so tags before startPos were
			// handled by an earlier call.
			if (m.start() < startPos) {
				continue;
			}
			// the tag text without angle brackets is the name of the drawable field
			String rid = AppResources.Drawable.class.getDeclaredField(
					tempText.replaceAll("<", "").replaceAll(">", "")).get(null).toString();
			int resId = Integer.parseInt(rid);

			// A zero resource id is skipped, and the loop moves on to the next match.
			if (resId != 0) {
				Drawable drawable = context.getResources().getDrawable(resId);
				drawable.setBounds(0, 0, emotionSize, emotionSize);

				ImageSpan span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);

				int endPos = m.start() + tempText.length();
				spannableString.setSpan(span, m.start(), endPos, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				if (endPos < spannableString.length()) {
					// The recursive call handles the rest of the text, and the break keeps this
					// loop from spanning those tags a second time. Recursion depth grows with the
					// number of tags.
					replaceEmojis(context, spannableString, p, endPos, emotionSize);
				}
				break;
			}
		}
	}

	public static SpannableString toEmojiSpannable(Context context, String text, int emotionSize) {
		SpannableString spannableString = new SpannableString(text);
		// Matches tags such as "<ef0001ef>", whose field name would then be "ef0001ef".
		Pattern p = Pattern.compile("<ef\\d{4}ef>", Pattern.CASE_INSENSITIVE);
		try {
			replaceEmojis(context, spannableString, p, 0, emotionSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return spannableString;
	}
}
