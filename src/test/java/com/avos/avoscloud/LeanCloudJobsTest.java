/*
 * Runs the SDK classes inside the app's test process and checks their visible effects: a file
 * saved then read back, group commands turned into broadcasts, and callbacks delivered on the main
 * thread. Results come through the main looper, so each test either runs it with idle after every
 * step or polls it with waitFor. listen must be registered before the commands, because it only
 * records broadcasts delivered afterwards.
 */
package com.avos.avoscloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.calmevel.morespace.JobTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LIB-2: the in-tree LeanCloud sources (com.avos.avoscloud) run against the SDK stand-ins. This sits
 * in the SDK's package because ConversationGroup is package-private.
 */
public class LeanCloudJobsTest extends JobTestBase {

    /** LIB-2: AVFile.save stores a file object for a url; getData reads the content back. */
    @Test
    public void fileSaves() throws Exception {
        // The file's URI serves as the url, so getData can read these three bytes back from disk.
        File content = File.createTempFile("notes", ".txt");
        Files.write(content.toPath(), new byte[]{7, 8, 9});
        Map<String, Object> meta = new HashMap<>();
        meta.put("owner", "me");
        AVFile file = new AVFile("notes.txt", content.toURI().toString(), meta);
        // One-element arrays let the anonymous callback hand its results back to the test method.
        AVException[] result = new AVException[1];
        boolean[] done = new boolean[1];
        file.save(new SaveCallback() {
            @Override
            public void done(AVException e) {
                result[0] = e;
                done[0] = true;
            }
        });
        // Runs the main looper until the callback has run, or fails after JobTestBase's timeout.
        waitFor("save", () -> done[0]);
        assertNull(result[0]);
        // The saved file must have received a 24-character object id.
        assertEquals(24, file.getObjectId().length());
        // Besides the caller's own metadata, the file is expected to carry "__source" set to
        // "external".
        assertEquals("external", file.getMetaData("__source"));
        assertEquals("me", file.getMetaData("owner"));
        assertArrayEquals(new byte[]{7, 8, 9}, file.getData());
    }

    /** LIB-2: group join, invite, kick, message and leave each end in their group broadcast. */
    @Test
    public void groupCommandsBroadcastTheirEvents() throws Exception {
        List<Intent> events = listen();
        Session session = new Session("me");
        // The session is marked open directly; groupCommandOnClosedSessionFails covers the case
        // where it is not.
        session.isOpen.set(true);
        ConversationGroup group = new ConversationGroup("me", "g1", session);
        // Registered under its id so leave can remove it, which is checked at the end.
        session.groups.put("g1", group);

        List<String> bob = new ArrayList<>();
        bob.add("bob");
        group.join();
        // Idling after each command lets its broadcast arrive before the next command, which fixes
        // the order checked below.
        idle();
        group.invite(bob);
        idle();
        group.kick(bob);
        idle();
        group.sendMessage(new Message2("hello"));
        idle();
        group.leave();
        idle();

        // Codes in arrival order; an intent without the code extra reads as 0 and fails the
        // comparison.
        int[] codes = new int[events.size()];
        for (int i = 0; i < codes.length; i++) codes[i] = events.get(i).getIntExtra(Broadcaster.EXTRA_CODE, 0);
        // One code per command, in the order join, invite, kick, message and leave.
        assertArrayEquals(new int[]{30001, 30002, 30003, 30009, 30004}, codes);
        // For invite and kick, the payload is the JSON list of the member ids passed in.
        assertEquals("[\"bob\"]", events.get(1).getStringExtra(Broadcaster.EXTRA_PAYLOAD));
        assertEquals("[\"bob\"]", events.get(2).getStringExtra(Broadcaster.EXTRA_PAYLOAD));
        // the sent message's body is saved under the broadcast id, where receivers read it
        String params = events.get(3).getStringExtra(Broadcaster.EXTRA_PARAMS);
        // The body file sits under the cache folder "avoscloud", in a folder named by the cache
        // key of the broadcast's params, with the payload as its file name.
        File body = new File(new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "avoscloud"),
                AVUtils.toCacheKey(params)), events.get(3).getStringExtra(Broadcaster.EXTRA_PAYLOAD));
        assertTrue(new String(Files.readAllBytes(body.toPath()), StandardCharsets.UTF_8).contains("\"content\":\"hello\""));
        assertTrue(session.groups.isEmpty());
    }

    /** LIB-2: a group command on a session that is not open reports the error broadcast. */
    @Test
    public void groupCommandOnClosedSessionFails() {
        List<Intent> events = listen();
        Session session = new Session("me");
        // The session is never opened, so join must fail with the error broadcast alone.
        new ConversationGroup("me", "g1", session).join();
        idle();
        assertEquals(1, events.size());
        assertEquals(30008, events.get(0).getIntExtra(Broadcaster.EXTRA_CODE, 0));
        // A failed command must leave no request queued on the session.
        assertTrue(session.requests.isEmpty());
    }

    /** LIB-2: ThreadSafeCallback runs onResult on the main thread, posted when called from elsewhere. */
    @Test
    public void threadSafeCallbackPostsToMainThread() throws Exception {
        List<Object> results = new ArrayList<>();
        List<Boolean> onMain = new ArrayList<>();
        ThreadSafeCallback callback = new ThreadSafeCallback() {
            @Override
            protected void onResult(int action, Object target, Object request, Object result) {
                results.add(result);
                onMain.add(Looper.myLooper() == Looper.getMainLooper());
            }
        };
        // Called on the main thread, onResult runs at once, so one result is present before the
        // looper is idled.
        callback.postResult(1, null, null, "main");
        Thread worker = new Thread(() -> callback.postResult(2, null, null, "worker"));
        worker.start();
        worker.join();
        // The worker's result has been posted but not run yet, because the looper has not been
        // idled since.
        assertEquals(1, results.size());
        idle();
        assertEquals(List.of("main", "worker"), results);
        // Every onResult ran on the main looper, including the one started from the worker.
        assertFalse(onMain.contains(false));
    }

    /** The group broadcasts, as an app receiver gets them. */
    private static List<Intent> listen() {
        List<Intent> events = new ArrayList<>();
        // Registered on the application with the group action as filter. Intents are added only as
        // the main looper delivers them, so callers idle before reading the list.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter("com.avoscloud.group.action"), Context.RECEIVER_NOT_EXPORTED);
        return events;
    }
}
