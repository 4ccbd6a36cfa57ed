// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): cache of pending group records.
package com.avos.avoscloud;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records kept under a cache key (for groups "sessionId:groupId"), each by its own id. The cache
 * lives in memory for the life of the process; caches made with the same key share their records.
 */
public class RecordCache<T extends RecordCache.Record> {

    /**
     * A record with the id it is cached under.
     */
    public interface Record {
        String getId();
    }

    private static final ConcurrentHashMap<String, Map<String, Record>> caches = new ConcurrentHashMap<String, Map<String, Record>>();

    private final Map<String, Record> records;
    private final Class<T> type;

    public RecordCache(String key, Class<T> type) {
        Map<String, Record> shared = new ConcurrentHashMap<String, Record>();
        Map<String, Record> existing = caches.putIfAbsent(key, shared);
        this.records = existing != null ? existing : shared;
        this.type = type;
    }

    public void put(T record) {
        records.put(record.getId(), record);
    }

    /**
     * The record with this id, or null.
     */
    public T get(String id) {
        Record record = records.get(id);
        return type.isInstance(record) ? type.cast(record) : null;
    }

    public void clear() {
        records.clear();
    }

    /**
     * Builds the cache entry of a sent group message.
     */
    public static class Builder {

        public static MessageRecord build(String content, List<String> mentions, String groupId,
                String messageId, boolean read, Long timestamp) {
            return new MessageRecord(content, mentions, groupId, messageId, read,
                    timestamp != null ? timestamp : System.currentTimeMillis());
        }
    }

    /**
     * A sent group message as kept in its session's cache.
     */
    public static class MessageRecord {

        final String content;
        final List<String> mentions;
        final String groupId;
        final String messageId;
        final boolean read;
        final long timestamp;

        MessageRecord(String content, List<String> mentions, String groupId, String messageId,
                boolean read, long timestamp) {
            this.content = content;
            this.mentions = mentions;
            this.groupId = groupId;
            this.messageId = messageId;
            this.read = read;
            this.timestamp = timestamp;
        }
    }
}
