/*
 * Holds the string tags for the audio, audio recording, video, photo and LW_JOBS fragments; each
 * value is spelled exactly like its constant's name.
 */
package com.syronor.minder.Main.UI.MainFragments.FragmentHelper;

public class FragmentConstants {
    public static final String AUDIO_FRAGMENT_TAG = "AUDIO_FRAGMENT_TAG";
    public static final String AUDIO_RECORD_FRAGMENT_TAG = "AUDIO_RECORD_FRAGMENT_TAG";
    public static final String VIDEO_FRAGMENT_TAG  = "VIDEO_FRAGMENT_TAG";
    public static final String PHOTO_FRAGMENT_TAG  = "PHOTO_FRAGMENT_TAG";
    public static final String LW_JOBS_FRAGMENT_TAG  = "LW_JOBS_FRAGMENT_TAG";
}
