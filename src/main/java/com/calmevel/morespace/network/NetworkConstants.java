/*
 * Reads the passport, admin, hub and Faye server base URLs once from the application's manifest
 * meta-data and builds REST endpoint strings from them. A lazily created singleton holds the URLs.
 * The hub getters that take no argument append the identifier of the current space from
 * SpaceController, so a space must be selected before they are called. The int codes at the end
 * are shared result codes; WebSocketClient compares a response's respCode against OK.
 */
package com.calmevel.morespace.network;

import android.content.pm.PackageManager;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.controller.SpaceController;

public class NetworkConstants {
    /**
     * volatile so the double-checked creation in getInstance hands other threads a fully built
     * object.
     */
    private static volatile NetworkConstants instance = null;
    private String adminUrl;
    private String hubUrl;
    private String wsUrl;
    private String passportUrl;

    /**
     * If the package lookup throws, the exception is printed and every URL field stays null, so
     * the getters then yield strings such as "null/api/v1".
     */
    private NetworkConstants() {
        try {
            passportUrl = MainApplication.getInstance().getPackageManager()
                    .getApplicationInfo(MainApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("passport_server_url");
            adminUrl = MainApplication.getInstance().getPackageManager()
                    .getApplicationInfo(MainApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("admin_server_url");
            hubUrl = MainApplication.getInstance().getPackageManager()
                    .getApplicationInfo(MainApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("hub_server_url");
            wsUrl = MainApplication.getInstance().getPackageManager()
                    .getApplicationInfo(MainApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("faye_server_url");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static NetworkConstants getInstance() {
        if (instance == null) {
            synchronized (NetworkConstants.class) {
                if (instance == null) {
                    instance = new NetworkConstants();
                }
            }
        }
        return instance;
    }

    public String getAdminHost() {
        return adminUrl + "/api/v1";
    }
    public String getFayeHost() {
        return wsUrl;
    }

    public String getHost() {
        // Example: hub H and current space identifier abc give H/api/v1/abc.
        return hubUrl + "/api/v1/" + SpaceController.getInstance().getSpace().identifier;
    }

    public String getHubUrl() {
        return hubUrl;
    }

    public String getPassportUrl() {
        return passportUrl + "/api/v1";
    }

    /**
     * Same shape as getHost but for a space the caller names, so no current space is needed.
     */
    public String getPreviewHost(String space_identifier) {
        return hubUrl + "/api/v1/" + space_identifier;
    }

    public String getShareHost() {
        // A web path rather than an API one, for example H/spaces/abc for space abc.
        return hubUrl + "/spaces/" + SpaceController.getInstance().getSpace().identifier;
    }

    /**
     * Zero means success and negative values mark kinds of failure.
     */
    public static final int OK = 0;
    public static final int PARSER_ERROR = -1;
    public static final int NO_RESPONSE = -2;
    public static final int NETWORK_ERROR = -3;
}
