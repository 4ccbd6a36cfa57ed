// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): the SDK's loggers.
package com.avos.avoscloud;

/**
 * Debug and error loggers writing to the Android log under the tag "AVOSCloud".
 */
class Logs {

    static final TagLogger DebugLogger = new TagLogger(new AndroidLogger(), "AVOSCloud");
    static final TagLogger ErrorLogger = new TagLogger(new AndroidLogger(), "AVOSCloud");

    static class TagLogger {

        private final Logger logger;
        private final String tag;

        TagLogger(Logger logger, String tag) {
            this.logger = logger;
            this.tag = tag;
        }

        void debug(String msg) {
            logger.debug(tag, msg);
        }

        void error(String msg) {
            logger.error(tag, msg);
        }
    }
}
