/*
 * Loads the system partition's build.prop into a Properties table once, at creation, and answers
 * key lookups with a caller-supplied default.
 */
package com.calmevel.morespace.util.system;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class BuildProp {
    private final Properties properties = new Properties();

    private BuildProp() throws IOException {
        // try-with-resources closes the stream even when loading fails, and the IOException passes
        // on to create().
        try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
            properties.load(in);
        }
    }

    public static BuildProp create() throws IOException {
        return new BuildProp();
    }

    public String getProperty(String key, String def) {
        return properties.getProperty(key, def);
    }
}
