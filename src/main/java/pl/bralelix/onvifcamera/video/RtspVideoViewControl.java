/*
 * Wraps an IjkMediaPlayer with a TextureRenderView. setRender binds the view and tracks its
 * surface, setVideoPath stores the source, and start creates the player and prepares it
 * asynchronously. The player's events go through wrapper listeners that read the stored callbacks
 * at event time, so callbacks set after start() still fire. The latest video size is kept here and
 * pushed both to the view and to the size listener. Surface and player are handed to each other by
 * whichever arrives second.
 */
package pl.bralelix.onvifcamera.video;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import pl.bralelix.onvifcamera.ijk.TextureRenderView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays one RTSP stream on a TextureRenderView. start() prepares the stream and starts it; the
 * video size is reported before onPrepared. One instance plays once: after release(true) a new
 * control is made.
 */
public class RtspVideoViewControl {

    /**
     * Caller callbacks; each may stay null, and the wrapper listeners in start() check for that.
     */
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;

    /**
     * Bound to the main looper; used to deliver a setup failure asynchronously, and cleared in
     * release.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IjkMediaPlayer player;
    private TextureRenderView renderView;
    private Surface surface;
    private String path;
    /**
     * Zero until the player reports a size; the view then falls back to its default measuring.
     */
    private int videoWidth;
    private int videoHeight;

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * The picture goes to the view's surface as soon as the view has one.
     */
    public void setRender(TextureRenderView view, int aspectRatio) {
        renderView = view;
        view.setAspectRatio(aspectRatio);
        // Passes the current size, possibly still 0 by 0, so a view attached late still gets the
        // known aspect ratio.
        view.setVideoSize(videoWidth, videoHeight);
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                setSurface(new Surface(texture));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Returning true lets the TextureView release its SurfaceTexture itself; the
                // player is detached first.
                setSurface(null);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        // A texture that already exists fires no onSurfaceTextureAvailable, so it is picked up
        // here directly.
        if (view.getSurfaceTexture() != null) {
            setSurface(new Surface(view.getSurfaceTexture()));
        }
    }

    public void setVideoPath(String path) {
        this.path = path;
    }

    public void start() {
        // A second call on a live player only resumes it; listeners and data source stay as they
        // are.
        if (player != null) {
            player.start();
            return;
        }
        player = new IjkMediaPlayer();
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // Playback starts as soon as preparation finishes, without waiting for the caller.
                mp.start();
                // A player that knows the size only once prepared reports it here, before
                // onPrepared, which needs it.
                if (videoWidth == 0 || videoHeight == 0) {
                    // Skipped when onVideoSizeChanged has already set a non-zero size.
                    reportVideoSize(mp, mp.getVideoWidth(), mp.getVideoHeight());
                }
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
            }
        });
        player.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
                reportVideoSize(mp, width, height);
            }
        });
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // Without a caller listener the error is reported unhandled (false).
                return onErrorListener != null && onErrorListener.onError(mp, what, extra);
            }
        });
        player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(mp);
                }
            }
        });
        try {
            player.setDataSource(path);
            // surface may still be null here; setSurface attaches it to the player once the view
            // provides it.
            player.setSurface(surface);
            player.prepareAsync();
        } catch (Exception e) {
            // reported like a playback error, after the caller has returned
            final IMediaPlayer failed = player;
            // Posting keeps the error callback out of start() itself; the callback receives the
            // failed player with what 1 and extra 0.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onErrorListener != null) {
                        onErrorListener.onError(failed, 1, 0);
                    }
                }
            });
        }
    }

    public void release(boolean clearTargetState) {
        // Drops a pending deferred error so it cannot arrive after release.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            // The player is detached from the surface before either is released.
            player.setSurface(null);
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * The current frame; a blank one of the video's size while the view has no picture.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = renderView == null ? null : renderView.getBitmap();
        if (bitmap == null) {
            // createBitmap needs positive sizes, so before any size is known (0 by 0) a 1 by 1
            // bitmap is returned.
            bitmap = Bitmap.createBitmap(Math.max(videoWidth, 1), Math.max(videoHeight, 1), Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    private void setSurface(Surface newSurface) {
        if (surface != null) {
            // Only the Surface wrapper is released; the SurfaceTexture stays owned by the view.
            surface.release();
        }
        surface = newSurface;
        if (player != null) {
            player.setSurface(surface);
        }
    }

    private void reportVideoSize(IMediaPlayer mp, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        if (renderView != null) {
            renderView.setVideoSize(width, height);
        }
        if (onVideoSizeChangedListener != null) {
            // Sample aspect ratio is always reported as 1:1, whatever the stream reported.
            onVideoSizeChangedListener.onVideoSizeChanged(mp, width, height, 1, 1);
        }
    }
}
