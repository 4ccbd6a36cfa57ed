// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): a reference to a stored object.
package com.avos.avoscloud;

/**
 * Points at one object of a class by its objectId.
 */
public class AVObjectRef {

    private final String className;
    private final String objectId;

    private AVObjectRef(String className, String objectId) {
        this.className = className;
        this.objectId = objectId;
    }

    public static AVObjectRef create(String className, String objectId) {
        return new AVObjectRef(className, objectId);
    }
}
