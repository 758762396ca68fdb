package com.obtania.forummaoyt.helper;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.obtania.forummaoyt.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Emoji table of the chat input. Each emoji is a drawable (R.array.maoyt_emo_res) and the phrase
 * sent for it in the message text (R.array.maoyt_emo_phrases, same order), written as "[name]":
 * the chat screens delete a whole emoji by cutting from the last '['.
 * Animated emoji are phrases listed in R.array.maoyt_gif_emo_phrases; a text message made of one
 * such phrase is shown as a GIF.
 */
public class Emoparser {

    private static Emoparser sInstance;

    /** Drawable ids in grid order. */
    private final int[] maoytEmoResIds;
    /** Drawable id to phrase, in grid order. */
    private final Map<Integer, String> maoytIdPhraseMap;
    private final Set<String> gifPhrases;

    private Emoparser(Context context) {
        Resources res = context.getResources();
        String[] phrases = res.getStringArray(R.array.maoyt_emo_phrases);
        TypedArray icons = res.obtainTypedArray(R.array.maoyt_emo_res);
        try {
            // A phrase without a drawable (or the reverse) is left out.
            int count = Math.min(phrases.length, icons.length());
            int[] ids = new int[count];
            Map<Integer, String> map = new LinkedHashMap<>();
            int n = 0;
            for (int i = 0; i < count; i++) {
                int resId = icons.getResourceId(i, 0);
                if (resId == 0 || map.containsKey(resId)) {
                    continue;
                }
                ids[n++] = resId;
                map.put(resId, phrases[i]);
            }
            if (n < count) {
                int[] trimmed = new int[n];
                System.arraycopy(ids, 0, trimmed, 0, n);
                ids = trimmed;
            }
            maoytEmoResIds = ids;
            maoytIdPhraseMap = Collections.unmodifiableMap(map);
        } finally {
            icons.recycle();
        }
        Set<String> gif = new HashSet<>();
        Collections.addAll(gif, res.getStringArray(R.array.maoyt_gif_emo_phrases));
        gifPhrases = Collections.unmodifiableSet(gif);
    }

    public static synchronized Emoparser getInstance(Context context) {
        if (sInstance == null) {
            Context app = context.getApplicationContext();
            sInstance = new Emoparser(app != null ? app : context);
        }
        return sInstance;
    }

    /**
     * The emoji drawable ids in grid order. The array is shared; callers must not change it.
     */
    public int[] getMAOYT_EMO_RES_IDS() {
        return maoytEmoResIds;
    }

    /**
     * Maps each id of getMAOYT_EMO_RES_IDS to its phrase, e.g. the first id to "[微笑]".
     */
    public Map<Integer, String> getMaoytIdPhraseMap() {
        return maoytIdPhraseMap;
    }

    /**
     * True when the whole content is one animated-emoji phrase, e.g. "[name]". Text around the
     * phrase, or a phrase of the still emoji, gives false.
     */
    public boolean isMessageGif(String content) {
        if (content == null) {
            return false;
        }
        String text = content.trim();
        if (text.length() < 2 || !text.startsWith("[") || !text.endsWith("]")) {
            return false;
        }
        return gifPhrases.contains(text);
    }
}
