// Replaces the maker's library: the view behind the board that draws the chosen background (a registered picture, the custom picture or the custom video).
package com.galnono.android.game.library.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ui.AppContext;

public class GameBackground extends View {
    /** The custom picture, stored at bgPath. */
    public static final int CUSTOM_IMAGE = 99999;
    /** The custom video, stored in videoDir. */
    public static final int CUSTOM_VIDEO = 99998;
    /** The name of the custom video inside videoDir. */
    public static final String VIDEO_NAME = "bg_video";

    public static int DEFAULT_BACKGROUND = 45;

    private static final Map<Integer, int[]> backgrounds = new HashMap<>();
    private static String bgPath;
    private static String videoDir;

    private Drawable drawable;
    private BGVideoView videoView;

    public GameBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** res[0] is the full picture, res[1] (if given) its thumbnail. */
    public static void register(int id, int[] res) {
        backgrounds.put(id, res);
    }

    /** Where the custom picture and video are kept, and the background used when a stored one is missing. */
    public static void setup(String bgPath, String videoDir, int defaultBackground) {
        GameBackground.bgPath = bgPath;
        GameBackground.videoDir = videoDir;
        DEFAULT_BACKGROUND = defaultBackground;
    }

    public static int getThumbnail(int id) {
        int[] res = backgrounds.get(id);
        if (res == null) {
            return 0;
        }
        return res.length > 1 ? res[1] : res[0];
    }

    public static boolean isVideo(int id) {
        return id == CUSTOM_VIDEO;
    }

    /** A registered background whose picture is a raw (video) resource moves. */
    public static boolean isDynamic(int id) {
        int[] res = backgrounds.get(id);
        return res != null && "raw".equals(AppContext.context.getResources().getResourceTypeName(res[0]));
    }

    public static File videoFile(String videoDir) {
        return new File(videoDir, VIDEO_NAME);
    }

    public void setVideoView(BGVideoView videoView) {
        this.videoView = videoView;
    }

    /**
     * Shows background id and returns it; an id that cannot be shown (unknown, or a custom one
     * whose file is missing) shows DEFAULT_BACKGROUND and returns that.
     */
    public int load(int id) {
        if (id == CUSTOM_IMAGE && bgPath != null) {
            Bitmap bmp = new File(bgPath).isFile() ? BitmapFactory.decodeFile(bgPath) : null;
            if (bmp != null) {
                show(new BitmapDrawable(getResources(), bmp), null);
                return id;
            }
        } else if (id == CUSTOM_VIDEO && videoDir != null && videoView != null) {
            File video = videoFile(videoDir);
            if (video.isFile()) {
                show(null, Uri.fromFile(video));
                return id;
            }
        } else if (backgrounds.containsKey(id)) {
            int res = backgrounds.get(id)[0];
            if (isDynamic(id) && videoView != null) {
                show(null, Uri.parse("android.resource://" + getContext().getPackageName() + "/" + res));
            } else {
                show(getContext().getDrawable(res), null);
            }
            return id;
        }
        if (id != DEFAULT_BACKGROUND && backgrounds.containsKey(DEFAULT_BACKGROUND)) {
            return load(DEFAULT_BACKGROUND);
        }
        show(null, null);
        return id;
    }

    /** Stops a playing custom video, e.g. before its file is replaced. */
    public void stopVideo() {
        if (videoView != null) {
            videoView.stop();
        }
    }

    private void show(Drawable d, Uri video) {
        drawable = d;
        if (videoView != null) {
            if (video != null) {
                videoView.play(video);
            } else {
                videoView.stop();
            }
        }
        invalidate();
    }

    /** Draws the picture scaled to cover the view, centred (center crop). */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawable == null) {
            return;
        }
        int w = getWidth(), h = getHeight();
        int dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) {
            drawable.setBounds(0, 0, w, h);
        } else {
            float scale = Math.max(w / (float) dw, h / (float) dh);
            int sw = Math.round(dw * scale), sh = Math.round(dh * scale);
            int left = (w - sw) / 2, top = (h - sh) / 2;
            drawable.setBounds(left, top, left + sw, top + sh);
        }
        drawable.draw(canvas);
    }
}
