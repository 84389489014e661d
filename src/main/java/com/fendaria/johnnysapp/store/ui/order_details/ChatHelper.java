/*
 * Runs the chat compose bar of an OrderDetails screen and the playback of voice messages in its
 * message list. The constructor binds the bar's views, keeps a live character count and turns
 * press-and-hold on the mic button into a clip saved in an audio folder under the external cache.
 * The bar then switches between text mode and a recording panel with play and delete buttons.
 * Sending posts either the trimmed text or, while the panel shows, the clip with a marker text,
 * then saves the server's copy locally and moves the clip to a per-message file. The static
 * members share one MediaPlayer, one played-row index and one main-thread handler across all list
 * rows, so one row clip plays and one seek bar is polled at a time.
 */
package com.fendaria.johnnysapp.store.ui.order_details;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.data.Table_OrderMessages;
import com.fendaria.johnnysapp.store.online.AsyncListener;
import com.fendaria.johnnysapp.store.online.ProgressHelper;
import com.fendaria.johnnysapp.store.online.Reader;
import com.fendaria.johnnysapp.store.online.Writer;
import com.fendaria.johnnysapp.store.utils.FileUtils;
import com.fendaria.johnnysapp.store.utils.Http;
import com.fendaria.johnnysapp.store.utils.PermissionManager;
import com.fendaria.johnnysapp.store.utils.Toast;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class ChatHelper implements View.OnClickListener {
    private final OrderDetails mContext;
    private CardView cvMessageRef;
    private TextView tvMessageRef;
    /**
     * Id of the message being replied to; 0 means no reference. It is sent with the next message
     * and reset by clearMessageRef.
     */
    private int mMessageRefID = 0;
    /**
     * Source tag of the referenced message, set by addMessageRef; clearMessageRef resets it to an
     * empty string, not to this starting value.
     */
    private String mMessageRefSrc = "I";
    private ImageButton imgMessageRef;
    private ImageButton imgAudioRecord;
    private ImageButton imgImage;
    private ImageButton imgRecPlay;
    private ImageButton imgRecDelete;
    private ImageButton btnSendMessage;
    private EditText edCompose;
    private TextView tvTextInfo;
    private LinearLayout llCompose;
    private LinearLayout llRecording;
    private TextView tvRecording;
    private Chronometer cmRecording;

    /**
     * Build this only after the activity's content view is set, since every view is looked up in
     * the activity's layout. Any exception during setup is only printed, so the fields after the
     * failing step stay null.
     */
    public ChatHelper(OrderDetails oActivity) {
        mContext = oActivity;
        try {
            // mkdirs leaves an existing folder as it is, so building the helper again reuses the
            // same folder.
            File file = new File(mContext.getExternalCacheDir(), "audio");
            file.mkdirs();
            mSavePath = file.getAbsolutePath();

            llCompose = findViewById(R.id.llCompose);
            cvMessageRef = findViewById(R.id.cvMessageRef);
            tvMessageRef = findViewById(R.id.tvMessageRef);
            imgMessageRef = findViewById(R.id.imgMessageRef);
            imgAudioRecord = findViewById(R.id.imgAudioRecord);
            imgImage = findViewById(R.id.imgImage);
            imgRecPlay = findViewById(R.id.imgRecPlay);
            imgRecDelete = findViewById(R.id.imgRecDelete);
            btnSendMessage = findViewById(R.id.btnSendMessage);
            edCompose = findViewById(R.id.edCompose);
            tvTextInfo = findViewById(R.id.tvTextInfo);
            llRecording = findViewById(R.id.llRecording);
            tvRecording = findViewById(R.id.tvRecording);
            cmRecording = findViewById(R.id.cmRecording);

            imgMessageRef.setOnClickListener(this);
            imgImage.setOnClickListener(this);
            imgRecPlay.setOnClickListener(this);
            imgRecDelete.setOnClickListener(this);
            btnSendMessage.setOnClickListener(this);
            edCompose.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Shows the draft's raw length, so typing "hi " shows 3 even though sending
                    // trims it to 2 characters.
                    tvTextInfo.setText(String.valueOf(s.length()));
                }
            });
            // Press and hold to record a voice message, release to stop.
            imgAudioRecord.setOnTouchListener((v, motionEvent) -> {
                try {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // Without the record permission the press only asks for it and records
                            // nothing.
                            if (!PermissionManager.hasSelfPermission(mContext, PermissionManager.PERMISSION_RECORD)) {
                                promptPermission();
                                return false;
                            }

                            // Deletes the previous pending clip and resets the bar before a new
                            // take, so at most one unsent clip is kept under mFileName.
                            cancelRecording();

                            // mFileName is how play, delete and send find this clip later; the
                            // millisecond clock gives each press a new name.
                            mFileName = "audio_" + System.currentTimeMillis() + ".amr";
                            File audioFile = new File(mSavePath, mFileName);
                            audioFile.createNewFile();
                            mMediaRecorder = new MediaRecorder();
                            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                            // Source, format, encoder and output file are set in this order before
                            // prepare, the order MediaRecorder requires.
                            mMediaRecorder.setOutputFile(audioFile.getAbsolutePath());

                            // A failed prepare or start is logged and the recorder dropped, so the
                            // bar stays in text mode and the release that follows does nothing.
                            try {
                                mMediaRecorder.prepare();
                                mMediaRecorder.start();
                            } catch (IllegalStateException | IOException e) {
                                Log.d("recorder", e.toString());
                                mMediaRecorder.release();
                                mMediaRecorder = null;
                                return false;
                            }

                            // The bar swaps to the recording panel only after start succeeded, so
                            // a failed start leaves text mode in place.
                            edCompose.setVisibility(View.GONE);
                            imgImage.setVisibility(View.GONE);
                            imgRecPlay.setVisibility(View.GONE);
                            imgRecDelete.setVisibility(View.GONE);
                            llRecording.setVisibility(View.VISIBLE);
                            tvRecording.setText("Recording...");
                            // A base of the current elapsed time makes the chronometer count up
                            // from 00:00.
                            cmRecording.setBase(SystemClock.elapsedRealtime());
                            cmRecording.start();
                        }
                        break;

                        case MotionEvent.ACTION_UP: {
                            try {
                                if (mMediaRecorder != null) {
                                    try {
                                        // stop can throw when the take holds no data, as after a
                                        // very short press; the empty catches still let release
                                        // run and the recorder be dropped.
                                        mMediaRecorder.stop();
                                    } catch (Exception e) {
                                    }
                                    try {
                                        mMediaRecorder.release();
                                    } catch (Exception e) {
                                    }
                                    mMediaRecorder = null;
                                } else {
                                    // A press that only raised the permission request recorded
                                    // nothing, so its release leaves the bar as it is.
                                    break;
                                }
                                // After a take, the mic button gives way to play and delete, so a
                                // new take needs delete first. The recording panel stays visible,
                                // which sendAMessage reads as a clip being attached.
                                imgRecPlay.setVisibility(View.VISIBLE);
                                imgRecDelete.setVisibility(View.VISIBLE);
                                imgAudioRecord.setVisibility(View.GONE);

                                tvRecording.setText("Voice Record.");
                                // Stopping the chronometer freezes it at the length of the take.
                                cmRecording.stop();
                            } catch (Exception e) {
                                Log.d("ACTION_UP err", e.toString());
                            }
                        }
                        break;
                    }
                } catch (Exception e) {
                    Log.d("ACTION_DOWN err", e.toString());
                }

                // Returning false passes every event on to the button's own touch handling.
                return false;
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks views up in the owning activity, so the helper uses the activity's layout ids
     * directly; the generic return saves callers a cast.
     */
    public <T extends View> T findViewById(int id) {
        return mContext.findViewById(id);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.imgMessageRef: {
                    clearMessageRef();
                }
                break;

                case R.id.btnSendMessage: {
                    sendAMessage();
                }
                break;

                case R.id.imgRecDelete: {
                    cancelRecording();
                }
                break;

                case R.id.imgRecPlay: {
                    togglePlay();
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hide() {
        llCompose.setVisibility(View.GONE);
    }

    public void show() {
        llCompose.setVisibility(View.VISIBLE);
    }

    /**
     * Drops the reply reference, so the next message goes out with reference 0 and an empty
     * source.
     */
    private void clearMessageRef() {
        try {
            mMessageRefID = 0;
            mMessageRefSrc = "";
            cvMessageRef.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the next sent message a reply to message id from src and shows text in the reference
     * card; a later call replaces the earlier reference.
     */
    public void addMessageRef(int id, String src, String text) {
        try {
            this.mMessageRefID = id;
            this.mMessageRefSrc = src;
            tvMessageRef.setText(text);
            cvMessageRef.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays back the pending clip from the compose bar; list rows use the static MEDIA_PLAYER_OBJ
     * instead.
     */
    MediaPlayer mMediaPlayer;

    /**
     * Pausing keeps the player, but the next press releases it, builds a new player and plays the
     * clip from the start rather than resuming.
     */
    private void togglePlay() {
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                imgRecPlay.setImageResource(R.drawable.img_play);
            } else {
                if (mMediaPlayer != null) mMediaPlayer.release();
                mMediaPlayer = new MediaPlayer();
                File audioFile = new File(mSavePath + "/" + mFileName);
                if (audioFile.exists() || audioFile.canRead()) {
                    try {
                        mMediaPlayer.setDataSource(audioFile.getPath());
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();

                        imgRecPlay.setImageResource(R.drawable.img_pause);
                        // When the clip ends, the icon goes back to play so the next press starts
                        // it again.
                        mMediaPlayer.setOnCompletionListener(mp -> imgRecPlay.setImageResource(R.drawable.img_play));
                    } catch (IOException e) {
                        Log.d("RecPlay err", e.toString());
                    }
                } else {
                    // The toast includes the full path that was looked for.
                    Toast.makeText(mContext, "Audio File Missing. " + audioFile.toString(), android.widget.Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request is only raised here; after granting, the user has to press the mic again, since
     * the current press has already returned.
     */
    private void promptPermission() {
        try {
            PermissionManager.getInstance(mContext)
                    .request(PermissionManager.PERMISSION_RECORD);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the pending clip and returns the bar to text mode; it also runs after a successful
     * send and from stop(). mFileName keeps the old name, so a later call simply finds no file.
     */
    private void cancelRecording() {
        try {
            if (!TextUtils.isEmpty(mFileName)) {
                File audioFile = new File(mSavePath, mFileName);
                if (audioFile.exists()) {
                    audioFile.delete();
                }
            }
            imgRecPlay.setVisibility(View.GONE);
            imgRecDelete.setVisibility(View.GONE);
            llRecording.setVisibility(View.GONE);
            imgAudioRecord.setVisibility(View.VISIBLE);
            edCompose.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Folder for pending clips, set once by the constructor.
     */
    String mSavePath;
    /**
     * Name of the latest take, shared by recording, playback, delete and send; null until the
     * first press.
     */
    String mFileName;
    /**
     * Non-null only from a successful start until the release on ACTION_UP.
     */
    MediaRecorder mMediaRecorder;

    /**
     * In text mode, non-blank text is required. In recording mode the typed text is ignored and
     * the marker text goes with the clip.
     */
    private void sendAMessage() {
        try {
            // edCompose is hidden in recording mode, so blank text blocks sending only in text
            // mode, where it just refocuses the field.
            if (edCompose.getVisibility() == View.VISIBLE
                    && edCompose.getText().toString().trim().isEmpty()) {
                edCompose.requestFocus();
                return;
            }

            ProgressHelper helper = ProgressHelper.get(mContext);
            String msg = edCompose.getText().toString().trim();
            // Recording mode is read from the panel's visibility. For example, typing "hi" while
            // the panel shows sends ATTACHED_AUDIO with the clip, not "hi".
            File audioFile = llRecording.getVisibility() == View.VISIBLE ?
                    new File(mSavePath, mFileName) : null;

            if (audioFile != null) {
                msg = ATTACHED_AUDIO;
            }

            // The reference id and source are read once, so the request and the local row agree.
            final int refID = mMessageRefID;
            final String refSrc = mMessageRefSrc;
            // Writer.message runs the request with these callbacks; the progress dialog shows from
            // onStart to onFinish.
            Writer.message(mContext, mContext.ID, msg, audioFile, refID, refSrc, new AsyncListener() {
                @Override
                public void onStart() {
                    helper.show(R.string.sending_message);
                }

                @Override
                public void onFinish() {
                    helper.hide();
                }

                @Override
                public void onResult(Boolean success, Http.Response response) {
                    try {
                        // Both the call's success flag and the response's own flag must hold;
                        // anything else keeps the draft and shows the error.
                        if (success && response.success()) {
                            // getJSONObject throws when msg_data is absent, which jumps to the
                            // catch below and skips the refresh and the reset of the bar.
                            JSONObject msgData = response.data().getJSONObject("msg_data");

                            if (msgData != null) {
                                // The row is built from the server's reply, with the reference
                                // that was sent.
                                Table_OrderMessages messageRow = new Table_OrderMessages();
                                messageRow.setFieldInt("lid", 0);
                                messageRow.setFieldInt("id", Reader.getJInt(msgData, "id"));
                                messageRow.setFieldInt("order_id", Reader.getJInt(msgData, "order_id"));
                                messageRow.setField("sent_by", Reader.getJString(msgData, "sent_by"));
                                messageRow.setField("sent_on", Reader.getJString(msgData, "sent_on"));
                                messageRow.setField("msg_text", Reader.getJString(msgData, "msg_text"));
                                messageRow.setField("msg_status", "S");
                                messageRow.setFieldInt("msg_ref", refID);
                                messageRow.setField("msg_ref_src", refSrc);
                                messageRow.save(mContext.DB);
                            }

                            // The list reloads before the clip is moved to its per-message name
                            // below.
                            mContext.refreshData(true);

                            if (audioFile != null) {
                                // The clip is moved to voice<id>.amr in the app's music folder,
                                // the path getAudioFileName also gives OnMediaClick. For example,
                                // id 57 becomes .../voice57.amr, so the sender can play it without
                                // a download.
                                File voiceFile = new File(getAudioFileName(mContext, Reader.getJInt(msgData, "id"), false));
                                FileUtils.moveFile(audioFile, voiceFile, true);
                            }

                            // The reference, panel and draft are reset only after success; on
                            // failure they all stay, so the user can send again.
                            clearMessageRef();
                            cancelRecording();
                            edCompose.setText("");
                            edCompose.requestFocus();
                        } else {
                            // response may be null on failure, and the reason is then left empty.
                            Toast.makeText(mContext, "Unable to send message. " +
                                    (response != null ? response.errorMessage() : ""), android.widget.Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onProgressUpdate(Integer... params) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the screen closes: ends the seek-bar loop and forgets the played row of its list.
     * release runs in its own try so the pending clip is still deleted if releasing throws.
     */
    public void stop() {
        PROGRESS_HANDLER.removeCallbacksAndMessages(null);
        mLastPlayedIndex = -1;
        try {
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // cancelRecording deletes any unsent clip, so a take that was never sent is gone once the
        // screen closes.
        cancelRecording();
    }

    // Message text sent in place of a body when a voice clip is attached.
    public static final String ATTACHED_AUDIO = "***voice***attachment***message***";
    public static final int VIEW_TYPE_TEXT = 0;
    public static final int VIEW_TYPE_AUDIO = 1;
    /**
     * Position of the row whose clip is playing, or -1. It is static, so every OnMediaClick shares
     * it until stop() resets it.
     */
    public static int mLastPlayedIndex = -1;

    /**
     * Each new play releases and replaces this player; only one row plays at a time.
     */
    public static MediaPlayer MEDIA_PLAYER_OBJ;

    /**
     * Returns either the bare name voice<id>.amr, used as the download name, or its full path in
     * the app's external music folder. For example, id 42 gives "voice42.amr" when nameOnly is
     * true. Any exception, such as getExternalFilesDir returning null when external storage is
     * unavailable, gives an empty string.
     */
    public static String getAudioFileName(Context context, int id, boolean nameOnly) {
        try {
            if (nameOnly) {
                return ("voice" + id + ".amr");
            }
            File file = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            file.mkdirs();

            file = new File(file, "voice" + id + ".amr");
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Bound to the main looper, so every poll runs on the UI thread and may touch views.
     */
    static final Handler PROGRESS_HANDLER = new Handler(Looper.getMainLooper());

    // Updates the seek bar with the shared player's position once a second.
    public static void listenProgress(Activity activity, final SeekBar sbAudio) {
        // Each call ends the loop of the last one and starts its own, which reposts every 1000 ms
        // even when nothing is playing, until the next call, stop(), or the body throws.
        PROGRESS_HANDLER.removeCallbacksAndMessages(null);
        // From the UI thread the first tick runs at once; later ticks come from the handler.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A paused or finished clip leaves the seek bar where it is, while the loop
                    // keeps going.
                    if (MEDIA_PLAYER_OBJ != null && MEDIA_PLAYER_OBJ.isPlaying()) {
                        sbAudio.setProgress(MEDIA_PLAYER_OBJ.getCurrentPosition());
                    }
                    PROGRESS_HANDLER.postDelayed(this, 1000);
                } catch (Exception ex) {
                    Log.d("mHandler run err", ex.toString());
                }
            }
        });
    }

    /**
     * Click handler for one voice row's play button; it holds that row's icon, seek bar and
     * position along with the list and adapter they belong to.
     */
    public static class OnMediaClick implements View.OnClickListener {
        Activity mContext;
        ImageView mImgPlay;
        ArrayList<Table_OrderMessages> mItems;
        /**
         * Position in mItems, fixed at construction and used for every lookup and adapter notify.
         */
        int mPosition;
        SeekBar mSBAudio;
        RecyclerListAdapter mAdapter;

        public OnMediaClick(Activity context, ImageView imgPlay, SeekBar sbAudio, int position, ArrayList<Table_OrderMessages> items, RecyclerListAdapter adapter) {
            mContext = context;
            mImgPlay = imgPlay;
            mSBAudio = sbAudio;
            mPosition = position;
            mItems = items;
            mAdapter = adapter;
        }

        @Override
        public void onClick(View view) {
            // The clip is looked for at the per-message path that a successful send also moves the
            // sender's own clip to.
            File localAudioFile = new File(getAudioFileName(mContext, mItems.get(mPosition).getFieldInt("id"), false));

            if (!localAudioFile.exists() || !localAudioFile.isFile()) {
                String fileName = getAudioFileName(mContext, mItems.get(mPosition).getFieldInt("id"), true);
                // After the download the list is redrawn, and the click is replayed only if the
                // file now exists, so a failed download ends here instead of looping.
                Reader.downloadAudio(mContext, fileName, localAudioFile, () -> {
                    mAdapter.notifyDataSetChanged();
                    if (localAudioFile.exists())
                        onClick(view);
                });
                return;
            }

            // Another row was playing, so its flag is cleared and it is redrawn with the play
            // icon; its player is released further down.
            if (mLastPlayedIndex >= 0 && mLastPlayedIndex != mPosition) {
                mItems.get(mLastPlayedIndex).getData().put("playing", "F");
                mAdapter.notifyItemChanged(mLastPlayedIndex);
            }

            // Flags are the strings "T" and "F" in the row's data; a missing flag counts as not
            // playing, so a first click starts playback.
            if (mItems.get(mPosition).getData().containsKey("playing") &&
                    mItems.get(mPosition).getData().getAsString("playing").equals("T")) {

                if (MEDIA_PLAYER_OBJ != null) {
                    MEDIA_PLAYER_OBJ.pause();
                }

                // Resetting to -1 makes the next click on this row build a new player and start
                // from the beginning instead of resuming.
                mLastPlayedIndex = -1;
                mItems.get(mPosition).getData().put("playing", "F");

                mImgPlay.setImageResource(R.drawable.img_play);
                mAdapter.notifyItemChanged(mPosition);
                return;
            }

            try {
                // Releasing in its own try means a failing release does not stop the new player
                // from being built.
                if (MEDIA_PLAYER_OBJ != null) {
                    MEDIA_PLAYER_OBJ.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                MEDIA_PLAYER_OBJ = new MediaPlayer();
                MEDIA_PLAYER_OBJ.setDataSource(localAudioFile.getAbsolutePath());
                MEDIA_PLAYER_OBJ.prepare();

                // The seek bar's max is the clip length in ms, the unit getCurrentPosition also
                // reports; a 4.5 s clip gives a max of 4500.
                mSBAudio.setMax(MEDIA_PLAYER_OBJ.getDuration());
                // Polling starts before playback and ends any poll begun for another row.
                listenProgress(mContext, mSBAudio);
                MEDIA_PLAYER_OBJ.start();
                MEDIA_PLAYER_OBJ.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // On finish this row's index, flag, icon and seek bar are reset, and the
                        // whole list is redrawn.
                        mLastPlayedIndex = -1;

                        mItems.get(mPosition).setField("playing", "F");

                        mImgPlay.setImageResource(R.drawable.img_play);
                        mSBAudio.setProgress(0);
                        mAdapter.notifyDataSetChanged();
                    }
                });

                // Set only after start succeeded; an exception above leaves mLastPlayedIndex as it
                // was.
                mLastPlayedIndex = mPosition;

                mItems.get(mPosition).setField("playing", "T");

                mImgPlay.setImageResource(R.drawable.img_pause);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
