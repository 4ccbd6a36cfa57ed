package com.calmevel.morespace.controller;

/**
 * Push payload read from the "com.avos.avoscloud.Data" extra: the notification text and the
 * space and kind ("message" or "notification") it belongs to.
 */
public class WrapperData {
    public String content;
    public Data data;

    public static class Data {
        public String identifier;
        public String type;
    }
}
