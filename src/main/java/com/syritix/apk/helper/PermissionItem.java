/*
 * An immutable pair of strings whose fields the permission adapter reads directly.
 */
package com.syritix.apk.helper;

/** One row of the details page's permission list: the permission and "Allowed" or "Denied". */
public class PermissionItem {
    public final String name;
    public final String status;

    public PermissionItem(String name, String status) {
        this.name = name;
        this.status = status;
    }
}
