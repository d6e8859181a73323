/*
 * A mutable record with public fields, parcelled field by field. writeToParcel and the private
 * Parcel constructor must keep the same order and types, because a Parcel carries no field names.
 * A new field has to be added at the same position in both. The permission lists start empty, so
 * readStringList can fill them in place.
 */
package com.syritix.apk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One installed app as the list and the details page show it; passed between them as the
 * "app_detail" extra. The permission lists are filled by AppHelper.loadPermissions.
 */
public class AppInfo implements Parcelable {
    public String packageName;
    public String appName;
    public String path;
    public String versionName;
    public long versionCode;
    public long installTime;
    public long updateTime;
    /**
     * The apk size in bytes; AppHelper stores 0 when the path is null.
     */
    public long size;
    public boolean isSystemApp;
    public ArrayList<String> allowedPermissions = new ArrayList<>();
    public ArrayList<String> deniedPermissions = new ArrayList<>();

    public AppInfo() {
    }

    private AppInfo(Parcel in) {
        packageName = in.readString();
        appName = in.readString();
        path = in.readString();
        versionName = in.readString();
        versionCode = in.readLong();
        installTime = in.readLong();
        updateTime = in.readLong();
        size = in.readLong();
        // The boolean travels as an int: 1 for true, 0 for false.
        isSystemApp = in.readInt() != 0;
        // Reads into the lists created by the field initialisers, which run before this
        // constructor body.
        in.readStringList(allowedPermissions);
        in.readStringList(deniedPermissions);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(packageName);
        out.writeString(appName);
        out.writeString(path);
        out.writeString(versionName);
        out.writeLong(versionCode);
        out.writeLong(installTime);
        out.writeLong(updateTime);
        out.writeLong(size);
        out.writeInt(isSystemApp ? 1 : 0);
        out.writeStringList(allowedPermissions);
        out.writeStringList(deniedPermissions);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild an AppInfo from the intent extra.
     */
    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
}
