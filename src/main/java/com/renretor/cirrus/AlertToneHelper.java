package com.renretor.cirrus;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The alert tones shipped in res/raw, by the names that pushes carry.
 */
public class AlertToneHelper {

    private static final Logger logger = LoggerFactory.getLogger(AlertToneHelper.class);

    /**
     * The first tone is the default for names that are not in the list.
     */
    private static final List<String> TONE_NAMES = Arrays.asList("chime", "alarm", "silence");

    public static Uri getToneURI(Context context, String rawName) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/" + rawName);
    }

    public static int getIndexOfRawName(String rawName) {
        return Math.max(TONE_NAMES.indexOf(rawName), 0);
    }

    /**
     * Plays the tone once on the given audio stream and releases the player when it is done.
     */
    public static void playAlertTone(Context context, int toneIndex, int streamType) {
        try {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(streamType).build());
            mediaPlayer.setDataSource(context, getToneURI(context, TONE_NAMES.get(toneIndex)));
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            logger.error("Failed to play alert tone " + toneIndex, e);
        }
    }
}
