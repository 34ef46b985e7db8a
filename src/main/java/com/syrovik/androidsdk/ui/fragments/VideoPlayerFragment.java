package com.syrovik.androidsdk.ui.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.io.IOUtils;
import com.syrovik.androidsdk.net.rest.ZUrlHelper;
import com.syrovik.androidsdk.utils.Constants;
import com.syrovik.androidsdk.utils.ValidationHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays one video, chosen from a direct Uri, a cached file, or a proxied stream URL built from a
 * token.
 */
public class VideoPlayerFragment extends Fragment {

    public static final String TAG = VideoPlayerFragment.class.getSimpleName();

    private VideoView mVideoView;
    private ProgressBar mPbProgress;

    /**
     * Use this factory method to create a new instance of this fragment
     * to play a video identified by its token.
     *
     * @param token token of the video
     * @return A new instance of fragment VideoPlayerFragment.
     */
    public static VideoPlayerFragment getInstance(String token) {
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        Bundle args = new Bundle();
        args.putString(Constants.ARG_TOKEN, token);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of this fragment
     * to play a video identified by its token.
     *
     * @param token     token of the video
     * @param extraArgs some extra arguments
     * @return A new instance of fragment VideoPlayerFragment.
     */
    public static VideoPlayerFragment getInstance(String token, Map<String, String> extraArgs) {
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        Bundle args = new Bundle();
        args.putString(Constants.ARG_TOKEN, token);
        // A Bundle only stores a map as Serializable, so a map type that is not Serializable is
        // copied into a HashMap first; a null extraArgs reaches the HashMap constructor and
        // throws.
        if (extraArgs instanceof Serializable) {
            args.putSerializable(Constants.ARG_EXTRA_ARGS, (Serializable) extraArgs);
        } else {
            args.putSerializable(Constants.ARG_EXTRA_ARGS, new HashMap<>(extraArgs));
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of this fragment
     * to play video from video uri.
     *
     * @param path {@link Uri} of the video file
     * @return A new instance of fragment VideoPlayerFragment.
     */
    public static VideoPlayerFragment getInstance(Uri path) {
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        Bundle args = new Bundle();
        args.putParcelable(Constants.ARG_PATH, path);
        fragment.setArguments(args);
        return fragment;
    }

    public VideoPlayerFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_video_player, container, false);

        mVideoView = (VideoView) root.findViewById(R.id.video_view);
        mPbProgress = (ProgressBar) root.findViewById(R.id.pb_progress);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Arguments are read here rather than in onCreateView because getActivity() is needed for
        // the proxy and the MediaController.
        if (!ValidationHelper.isNullOrEmpty(args)) {
            // A direct Uri takes priority; the token is consulted only when no path was passed.
            Uri path = args.getParcelable(Constants.ARG_PATH);
            if (path == null) {
                String token = args.getString(Constants.ARG_TOKEN);
                // A cached copy of the video is preferred over streaming, so a cached token never
                // builds a network URL.
                path = IOUtils.checkVideoIsInCache(token);
                // we don't have such file in cache
                if (path == null && token != null) {
                    String url;
                    Map<String, String> extraArgs = (Map<String, String>) args.getSerializable(Constants.ARG_EXTRA_ARGS);
                    if (!ValidationHelper.isNullOrEmpty(extraArgs)) {
                        url = ZUrlHelper.prepareVideoStreamUrl(token, extraArgs).build().toString();
                    } else {
                        url = ZUrlHelper.prepareVideoStreamUrl(token).build().toString();
                    }

                    // The stream URL is routed through the proxy, which returns the address the
                    // VideoView actually opens.
                    path = Uri.parse(Syrovik.getProxy(getActivity()).getProxyUrl(url));
                }
            }
            if (path != null) {
                mVideoView.setVideoURI(path);

                MediaController mediaController = new MediaController(getActivity());
                mediaController.setAnchorView(mVideoView);

                mVideoView.setMediaController(mediaController);

                // The spinner is shown before start() and hidden only once the player reports it
                // is prepared, covering buffering of remote streams.
                showProgress(true);

                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        showProgress(false);
                    }
                });

                mVideoView.start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // mVideoView is set in onCreateView, which runs before onPause for any fragment with a
        // view.
        mVideoView.pause();
    }

    public void showProgress(boolean show) {
        mPbProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
