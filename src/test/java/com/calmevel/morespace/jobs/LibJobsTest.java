package com.calmevel.morespace.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.calmevel.Compress;
import com.calmevel.morespace.JobTestBase;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.LaunchMode;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.util.event.ThreadMode;
import com.calmevel.morespace.util.media.BooleanFlag;
import com.norbevik.lib.core.util.BufferRecycler;
import com.norbevik.lib.core.util.StringPool;
import com.norbevik.lib.core.util.TextBuffer;

import org.junit.Test;

import java.io.File;
import java.lang.ref.Reference;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** LIB jobs: the library code outside the app's screens. */
public class LibJobsTest extends JobTestBase {

    /** LIB-1: Compress.setDataSource reports start and end through the app's EventBus. */
    @Test
    public void compressReportsStartAndEnd() throws Exception {
        File source = File.createTempFile("video", ".mp4");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        File target = new File(source.getParent(), "compressed-" + source.getName());
        List<Boolean> flags = new CopyOnWriteArrayList<>();
        // a synchronous subscriber hears the events on the posting (native) thread, in their order;
        // the bus holds it weakly, so the test keeps it until its last check
        Subscriber<BooleanFlag> subscriber = new Subscriber<BooleanFlag>(ThreadMode.synchronous, LaunchMode.standard) {
            @Override
            public void onEvent(BooleanFlag event) {
                flags.add(event.enabled);
            }
        };
        EventBus.getInstance().register(subscriber);
        // the bus registers on its own thread: probe until the subscriber hears
        waitFor("subscriber registered", () -> {
            EventBus.getInstance().post(new BooleanFlag(true));
            return !flags.isEmpty();
        });
        flags.clear();
        new Compress().setDataSource(source.getPath(), target.getPath(), "", "600k");
        waitFor("compression end", () -> flags.size() == 2);
        assertEquals(List.of(false, true), flags);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(target.toPath()));
        Reference.reachabilityFence(subscriber);
    }

    /** LIB-3: StringPool hands out one instance per text and starts over after 180 entries. */
    @Test
    public void stringPoolCanonicalizes() {
        StringPool pool = StringPool.instance;
        pool.clear();
        String first = pool.canonicalize(new String("username"));
        assertSame(first, pool.canonicalize(new String("username")));
        for (int i = 1; i < 180; i++) pool.canonicalize("key" + i);
        assertEquals(180, pool.size());
        pool.canonicalize("one more");
        assertEquals(1, pool.size());
    }

    /** LIB-3: TextBuffer appends across segments, gives its contents and hands its buffer back on release. */
    @Test
    public void textBufferAppendsAndReleases() {
        BufferRecycler recycler = new BufferRecycler();
        TextBuffer buffer = new TextBuffer(recycler);
        char[] shared = "abc-shared".toCharArray();
        buffer.setShared(shared, 4, 6);
        assertEquals("shared", buffer.asString());
        char[] more = new char[1500];
        Arrays.fill(more, 'x');
        buffer.append(more, 0, more.length);
        assertEquals("abc-shared", new String(shared));
        assertEquals(1506, buffer.length());
        assertEquals("shared" + new String(more), buffer.asString());
        assertEquals("shared" + new String(more), new String(buffer.getCachedChars()));
        buffer.copyChars("12.5".toCharArray(), 0, 4);
        assertEquals(new BigDecimal("12.5"), buffer.toBigDecimal());

        char[] segment = buffer.getWritableBuffer();
        buffer.release();
        assertEquals(0, buffer.length());
        assertSame(segment, new TextBuffer(recycler).resetToBuffer());
    }
}
