/*
 * Rows are bound from a List<AppInfo> that the activity can replace through setApps. setLoaded
 * changes getItemCount without notifying the RecyclerView, so the visible rows change only at the
 * next notify, such as the one in setApps. Each row's click listeners capture that row's AppInfo
 * when it is bound.
 */
package com.syritix.apk.apps;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syritix.apk.AppDetailActivity;
import com.syritix.apk.MainActivity;
import com.syritix.apk.common.Utility;
import com.syritix.apk.helper.AppHelper;
import com.syritix.apk.model.AppInfo;
import com.syritix.apk.share.R;

import java.util.List;

/**
 * The app list's adapter. A tap opens the details page, a long press offers to uninstall.
 * Shows no rows while the list is being (re)loaded on the worker thread.
 */
public class AppGlobals extends RecyclerView.Adapter<AppGlobals.Holder> {
    /** Set when a row is tapped; the details page logs its load time against it. */
    public static long startTime;

    private final MainActivity activity;
    private final AppHelper appHelper;
    /**
     * The caller's list is held, not copied, so changes to it appear at the next notify.
     */
    private List<AppInfo> apps;
    private boolean loaded;

    public AppGlobals(MainActivity activity, List<AppInfo> apps) {
        this.activity = activity;
        this.appHelper = new AppHelper(activity);
        this.apps = apps;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setApps(List<AppInfo> apps) {
        this.apps = apps;
        // Redraws every row, but getItemCount still reports 0 until setLoaded(true).
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.item_app, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final AppInfo app = apps.get(position);
        holder.name.setText(app.appName);
        // The icon is looked up on every bind; a package removed since listing gets the default
        // activity icon from AppHelper.
        holder.icon.setImageDrawable(appHelper.getAppIcon(app.packageName));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stamped just before the activity starts, so the details page measures its load
                // time from the tap.
                startTime = System.currentTimeMillis();
                Intent intent = new Intent(activity, AppDetailActivity.class);
                // AppInfo is Parcelable, so the whole record, including any permission lists,
                // travels in the intent.
                intent.putExtra("app_detail", app);
                activity.startActivityWithTransition(intent, true);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // System apps get the activity's error message instead of the uninstall intent.
                if (app.isSystemApp) {
                    activity.showSystemAppError(app.appName);
                } else {
                    Utility.uninstallApp(activity, app.packageName);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reporting 0 while loading keeps RecyclerView from binding rows while the list is being
        // refilled.
        return loaded ? apps.size() : 0;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        Holder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.app_icon);
            name = (TextView) view.findViewById(R.id.app_name);
        }
    }
}
