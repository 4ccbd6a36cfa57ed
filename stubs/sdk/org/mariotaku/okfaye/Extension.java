// Stand-in for OkFaye (org.mariotaku.okfaye, not served): the extension object attached as "ext".
package org.mariotaku.okfaye;

/**
 * Base of the object a Faye client attaches as "ext" to every message it sends. Subclasses add
 * their fields with a LoganSquare mapper; Faye serializes the object through the mapper of its
 * runtime class.
 */
public class Extension {
}
