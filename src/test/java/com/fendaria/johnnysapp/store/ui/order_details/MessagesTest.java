/*
 * Robolectric tests of the messages tab of the order screen. Each test seeds or changes the shared
 * test server, opens a screen with the inherited open, drives its views with clicks, swipes and
 * touches, then checks both the rows shown and the records the server kept. Every use of server in
 * this file is wrapped in synchronized (server). The voice tests also check ChatHelper's static
 * MEDIA_PLAYER_OBJ, which outlives a single screen, so the last test checks that players and
 * progress loops are let go when a clip or screen is replaced.
 */
package com.fendaria.johnnysapp.store.ui.order_details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.online.Writer;
import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

public class MessagesTest extends OrderScreenTest {

    /**
     * Counts the server's messages for an order, read under the server's lock like every other
     * server access here.
     */
    int count(int orderId) {
        synchronized (server) {
            return server.messagesOf(orderId).size();
        }
    }

    @Test
    public void messagesShowDaysReceiptsReferencesAndMarkRead() throws Exception {
        // Seeds the server before the screen opens: 503 is made to quote 501, and a copy of 502
        // becomes message 600, a read reply on the following day quoting item 301 (source "I").
        // deepCopy keeps 502 itself unchanged while 600 takes over its order and other fields.
        synchronized (server) {
            server.message(503).addProperty("msg_ref", 501);
            JsonObject m = server.message(502).deepCopy(); // a reply on the next day, quoting item 301
            m.addProperty("id", 600);
            m.addProperty("sent_on", "2024-05-11 10:00:00");
            m.addProperty("msg_text", "Rice is in stock");
            m.addProperty("msg_status", "R");
            m.addProperty("msg_ref", 301);
            m.addProperty("msg_ref_src", "I");
            server.messages.add(m);
        }
        OrderDetails d = open(101, true);
        synchronized (server) {
            // Opening the chat has marked the customer's message 503 as read on the server.
            assertEquals("R", server.message(503).get("msg_status").getAsString());
        }
        MessagesFragment f = d.mPagerAdapter.mMessages;
        // The pager opens on page 1, the messages page.
        assertEquals(1, d.vpContainer.getCurrentItem());
        // The list opens at its newest message; the quote card of 503 scrolls back to 501.
        assertNull(f.rvMessages.findViewHolderForAdapterPosition(0));
        // Rows here are 501, 502, 503 and 600 in that order; row 2 is 503, whose quote card shows
        // 501 with a "Msg: " prefix.
        View r2 = f.rvMessages.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Msg: Please deliver before noon", text(r2, R.id.tvMessageRef));
        r2.findViewById(R.id.cvMessageRef).performClick();
        idle();
        // After the tap the list has scrolled back, so row 0 is now laid out.
        assertNotNull(f.rvMessages.findViewHolderForAdapterPosition(0));

        View r0 = row(f.rvMessages, 0), r1 = row(f.rvMessages, 1), r3 = row(f.rvMessages, 3);
        assertEquals("Please deliver before noon", text(r0, R.id.tvMessage));
        // A day title shows only on a row that starts a new day: 501 opens the list, 502 shares
        // its day, and 600 falls on the next day.
        assertEquals(View.VISIBLE, r0.findViewById(R.id.tvDateTitle).getVisibility());
        assertEquals(View.GONE, r1.findViewById(R.id.tvDateTitle).getVisibility());
        assertEquals(View.VISIBLE, r3.findViewById(R.id.tvDateTitle).getVisibility());
        assertEquals(R.drawable.message_bubble_received, res(r0.findViewById(R.id.llMsg).getBackground()));
        assertEquals(R.drawable.message_bubble_sent, res(r1.findViewById(R.id.llMsg).getBackground()));
        // The receipt icon is compound drawable index 2, the right-hand one, of tvTime2:
        // "received" for 502 and "read" for 600, whose status was seeded as R.
        assertEquals(R.drawable.receipt_received, res(((TextView) r1.findViewById(R.id.tvTime2)).getCompoundDrawables()[2]));
        assertEquals(R.drawable.receipt_read, res(((TextView) r3.findViewById(R.id.tvTime2)).getCompoundDrawables()[2]));
        assertEquals(View.GONE, r1.findViewById(R.id.cvMessageRef).getVisibility());
        assertEquals("Item: Rice", text(r3, R.id.tvMessageRef));
        // A quote of an item, not a message, switches the pager to page 0 instead of scrolling the
        // list.
        r3.findViewById(R.id.cvMessageRef).performClick();
        assertEquals(0, d.vpContainer.getCurrentItem());

        d.vpContainer.setCurrentItem(1);
        // Swiping row 2 puts a quote of 503 into the compose bar.
        swipe(f.rvMessages, 2);
        assertEquals("Msg: Also add bread if you have it", text(d.findViewById(R.id.llCompose), R.id.tvMessageRef));
    }

    @Test
    public void sendATextMessageWithAQuote() throws Exception {
        OrderDetails d = open(101, true);
        MessagesFragment f = d.mPagerAdapter.mMessages;
        EditText ed = d.findViewById(R.id.edCompose);
        View send = d.findViewById(R.id.btnSendMessage);
        // Text of only spaces is not sent, so the server still holds its three seeded messages for
        // order 101.
        ed.setText("   ");
        send.performClick();
        idle();
        assertEquals(3, count(101));

        // Swiping row 1 quotes 502, which the sent message must carry.
        swipe(f.rvMessages, 1);
        ed.setText("Bread is available too");
        send.performClick();
        // Sending is asynchronous; the list reaching four rows marks its end.
        waitFor(() -> f.alMessages.size() == 4);
        synchronized (server) {
            List<JsonObject> kept = server.messagesOf(101);
            JsonObject m = kept.get(3);
            assertEquals("Bread is available too", m.get("msg_text").getAsString());
            // The quote goes to the server as msg_ref 502 with source "M" for a message.
            assertEquals(502, m.get("msg_ref").getAsInt());
            assertEquals("M", m.get("msg_ref_src").getAsString());
        }
        View last = row(f.rvMessages, 3);
        assertEquals("Bread is available too", text(last, R.id.tvMessage));
        assertEquals("Msg: Sure, checking stock now", text(last, R.id.tvMessageRef));
        // A newly sent message shows the "sent" receipt, and the compose box and its quote card
        // are cleared afterwards.
        assertEquals(R.drawable.receipt_sent, res(((TextView) last.findViewById(R.id.tvTime2)).getCompoundDrawables()[2]));
        assertEquals("", ed.getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.llCompose).findViewById(R.id.cvMessageRef).getVisibility());

        // A refusal keeps the text and says why.
        synchronized (server) {
            // Moving the order to shop 2 makes the server refuse the send with invalid_order; the
            // toast carries that code and its text.
            server.order(101).addProperty("shop_id", 2);
        }
        ed.setText("Anything else?");
        send.performClick();
        // Waits on the writer flag rather than the list, since a refused send adds no row.
        waitFor(() -> !Writer.IS_WRITING);
        assertEquals("Unable to send message. invalid_order: This order was not found in your shop", ShadowToast.getTextOfLatestToast());
        assertEquals("Anything else?", ed.getText().toString());
        assertEquals(4, f.alMessages.size());
    }

    static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant; the event lands at (1, 1) with no meta
        // state.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    /** Holds the record button; MediaRecorder records nothing here, so the clip is put in its file. */
    File record(OrderDetails d, byte[] clip) throws Exception {
        View rec = d.findViewById(R.id.imgAudioRecord);
        // A down followed by an up is one hold of the record button.
        touch(rec, MotionEvent.ACTION_DOWN);
        touch(rec, MotionEvent.ACTION_UP);
        File file = new File(d.mChatHelper.mSavePath, d.mChatHelper.mFileName);
        Files.write(file.toPath(), clip);
        // ShadowMediaPlayer only prepares a data source it has media info for; this registers the
        // file as a 3000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return file;
    }

    @Test
    public void voiceMessagesRecordSendDownloadAndPlay() throws Exception {
        OrderDetails d = open(102, true);
        byte[] clip;
        synchronized (server) {
            // The seed clip of voice message 506 serves for every recording and download in this
            // test.
            clip = server.clips.get("voice506.amr");
        }
        View recording = d.findViewById(R.id.llRecording), rec = d.findViewById(R.id.imgAudioRecord);
        // Without the permission a press only asks for it, and the bar stays as it was.
        touch(rec, MotionEvent.ACTION_DOWN);
        touch(rec, MotionEvent.ACTION_UP);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(d).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.GONE, recording.getVisibility());
        assertEquals(View.VISIBLE, rec.getVisibility());
        // After the grant, the same press records.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        File first = record(d, clip);
        assertEquals(View.VISIBLE, recording.getVisibility());
        // Play on the recording bar uses ChatHelper's own mMediaPlayer; delete removes the file
        // and hides the bar.
        d.findViewById(R.id.imgRecPlay).performClick();
        assertTrue(d.mChatHelper.mMediaPlayer.isPlaying());
        d.findViewById(R.id.imgRecDelete).performClick();
        assertFalse(first.exists());
        assertEquals(View.GONE, recording.getVisibility());

        record(d, clip);
        d.findViewById(R.id.btnSendMessage).performClick();
        // The bar hides once the send has finished.
        waitFor(() -> recording.getVisibility() == View.GONE);
        int id;
        synchronized (server) {
            // The sent voice message is the fourth for order 102; its text is
            // ChatHelper.ATTACHED_AUDIO and the server stored the clip under voice<id>.amr.
            JsonObject m = server.messagesOf(102).get(3);
            id = m.get("id").getAsInt();
            assertEquals(ChatHelper.ATTACHED_AUDIO, m.get("msg_text").getAsString());
            assertEquals(clip.length, server.clips.get("voice" + id + ".amr").length);
        }
        // The recording is also kept locally under the name ChatHelper.getAudioFileName gives the
        // new id.
        assertTrue(new File(ChatHelper.getAudioFileName(d, id, false)).exists());

        // The customer's voice message 506: the first tap downloads its clip, then it plays.
        MessagesFragment f = d.mPagerAdapter.mMessages;
        File voice = new File(ChatHelper.getAudioFileName(d, 506, false));
        // As on a device, a clip plays once its file holds it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> voice.length() > 0 ? new ShadowMediaPlayer.MediaInfo(60000, 0) : null);
        View r2 = row(f.rvMessages, 2);
        // A clip not yet on the device shows the download icon.
        assertEquals(R.drawable.btn_icon_download, res(((ImageView) r2.findViewById(R.id.imgPlay)).getDrawable()));
        r2.findViewById(R.id.imgPlay).performClick();
        waitFor(() -> ChatHelper.MEDIA_PLAYER_OBJ != null && ChatHelper.MEDIA_PLAYER_OBJ.isPlaying());
        // The downloaded file holds the whole clip.
        assertEquals(clip.length, voice.length());
        SeekBar bar = row(f.rvMessages, 2).findViewById(R.id.sbAudio);
        // The seek bar's maximum is the 60000 ms duration the provider reports.
        assertEquals(60000, bar.getMax());
        // Running the main looper for two seconds lets the progress loop move the bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(bar.getProgress() > 0);
        assertEquals(R.drawable.img_pause, res(((ImageView) row(f.rvMessages, 2).findViewById(R.id.imgPlay)).getDrawable()));
        row(f.rvMessages, 2).findViewById(R.id.imgPlay).performClick();
        // A tap on the playing row pauses it and brings back the play icon.
        assertFalse(ChatHelper.MEDIA_PLAYER_OBJ.isPlaying());
        assertEquals(R.drawable.img_play, res(((ImageView) row(f.rvMessages, 2).findViewById(R.id.imgPlay)).getDrawable()));
    }

    /** The seek-bar loops waiting on the main looper. */
    static int progressLoops() {
        int n = 0;
        MessageQueue queue = Looper.getMainLooper().getQueue();
        synchronized (queue) {
            // MessageQueue keeps pending messages as a linked list from mMessages through each
            // next; holding the queue's lock keeps the list still while it is walked.
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                // A message counts as a progress loop when its Runnable's class is nested in
                // ChatHelper; one queued progress update gives 1.
                if (m.getCallback() != null && m.getCallback().getClass().getEnclosingClass() == ChatHelper.class) n++;
            }
        }
        return n;
    }

    /** Adds a customer's voice message with the seed clip to the server. */
    void voiceMessage(int id, int orderId) {
        synchronized (server) {
            // Works on a deep copy, so 506 stays as seeded while the copy takes the new id, order
            // and time.
            JsonObject m = server.message(506).deepCopy();
            m.addProperty("id", id);
            m.addProperty("order_id", orderId);
            m.addProperty("sent_on", "2024-05-11 10:00:00");
            server.messages.add(m);
            // The new id's clip name maps to the seed bytes, so its download succeeds.
            server.clips.put("voice" + id + ".amr", server.clips.get("voice506.amr"));
        }
    }

    @Test
    public void voicePlayersAreReleasedAndOneProgressLoopRuns() throws Exception {
        // Voice message 600 joins order 102 and 601 joins order 103.
        voiceMessage(600, 102);
        voiceMessage(601, 103);
        OrderDetails d = open(102, true);
        // As on a device, a clip plays once its file holds it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new File(ReflectionHelpers.<String>getField(ds, "dataSource")).length() > 0 ? new ShadowMediaPlayer.MediaInfo(60000, 0) : null);
        MessagesFragment f = d.mPagerAdapter.mMessages;
        row(f.rvMessages, 2).findViewById(R.id.imgPlay).performClick();
        waitFor(() -> ChatHelper.MEDIA_PLAYER_OBJ != null && ChatHelper.MEDIA_PLAYER_OBJ.isPlaying());
        MediaPlayer first = ChatHelper.MEDIA_PLAYER_OBJ;
        // Starting a second voice message must end the first player rather than leave two playing.
        row(f.rvMessages, 3).findViewById(R.id.imgPlay).performClick();
        waitFor(() -> ChatHelper.MEDIA_PLAYER_OBJ != first && ChatHelper.MEDIA_PLAYER_OBJ.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // Exactly one progress loop stays queued after the switch.
        assertEquals(1, progressLoops());

        MediaPlayer second = ChatHelper.MEDIA_PLAYER_OBJ;
        // Destroying the screen removes every queued progress loop.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(d);
        assertEquals(0, progressLoops());
        // The next chat, shorter than the last, plays its own voice message.
        OrderDetails next = open(103, true);
        row(next.mPagerAdapter.mMessages.rvMessages, 2).findViewById(R.id.imgPlay).performClick();
        waitFor(() -> ChatHelper.MEDIA_PLAYER_OBJ != second && ChatHelper.MEDIA_PLAYER_OBJ.isPlaying());
    }
}
