package com.calmevel.morespace.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calmevel.Compress;
import com.calmevel.morespace.JobTestBase;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.util.media.BooleanFlag;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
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
        EventBus.getInstance().register(new Subscriber<BooleanFlag>() {
            @Override
            public void onEvent(BooleanFlag event) {
                flags.add(event.enabled);
            }
        });
        new Compress().setDataSource(source.getPath(), target.getPath(), "", "600k");
        waitFor("compression end", () -> flags.size() == 2);
        assertEquals(List.of(false, true), flags);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(target.toPath()));
    }
}
