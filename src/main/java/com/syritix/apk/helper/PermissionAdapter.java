/*
 * Shows a List<PermissionItem> as rows that pair a permission name with its status text, using the
 * item_permission layout. The list is held, not copied, so a caller that changes it has to notify
 * the adapter.
 */
package com.syritix.apk.helper;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syritix.apk.share.R;

import java.util.List;

public class PermissionAdapter extends RecyclerView.Adapter<PermissionAdapter.Holder> {
    private final Context context;
    private final List<PermissionItem> items;

    public PermissionAdapter(Context context, List<PermissionItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_permission, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Both texts are shown as given; the adapter does not format the status.
        holder.name.setText(items.get(position).name);
        holder.status.setText(items.get(position).status);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView status;

        Holder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.permission_name);
            status = (TextView) view.findViewById(R.id.permission_status);
        }
    }
}
