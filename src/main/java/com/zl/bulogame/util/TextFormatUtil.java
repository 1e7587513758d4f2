package com.zl.bulogame.util;

import android.content.Context;
import android.text.SpannableString;

/**
 * Turns a post's text into the span the lists show, with each emoji tag drawn at emojiSize.
 */
public class TextFormatUtil {

	public static SpannableString format(Context context, String text, int emojiSize) {
		return EmojiParser.toEmojiSpannable(context, text, emojiSize);
	}
}
