/*
 * Adapts a list of device objects for a spinner. The open drop-down rows show each device's name
 * and the closed selection shows the item's toString(), each beside an icon. Both views first ask
 * the item for its own icon, then fall back to a built-in server or renderer icon by type, or hide
 * the icon. The context must be an Activity and every item must implement DeviceInfoInterface,
 * because both view methods cast to them.
 */
package com.briridex.mediaanywhere.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briridex.mediaanywhere.R;
import com.briridex.mediaanywhere.service.DeviceInfoInterface;
import com.briridex.mediaanywhere.service.mediarenderer.RendererControlHelper;
import com.briridex.mediaanywhere.service.mediaserver.MediaServerBrowseHelper;

import java.util.ArrayList;
import java.util.List;

public class DeviceSpinnerAdapter<T> extends ArrayAdapter<T> {

    private Context context;

    /**
     * Returns a new list of the adapter's current items in order, read through getCount and
     * getItem so that it reflects any adds or removes made on the adapter.
     */
    public List<T> GetAllItems() {
        List<T> listitems = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            listitems.add(getItem(i));
        }
        return listitems;
    }

    public DeviceSpinnerAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
        // Kept for its layout inflater and for loading device icons, and cast to Activity in both
        // view methods.
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View row = inflater.inflate(R.layout.device_spinner_dropdown_item, parent, false);

        TextView name = (TextView) row.findViewById(R.id.device_name);
        name.setText(((DeviceInfoInterface)getItem(position)).GetDeviceName());

        ImageView icon = (ImageView) row.findViewById(R.id.device_icon);
        Drawable drawable = ((DeviceInfoInterface)getItem(position)).GetDeviceIcon(context);
        // A null icon from the device selects a fallback by type: MediaServerBrowseHelper gets the
        // server icon, RendererControlHelper gets the renderer icon, and any other item shows no
        // icon.
        if (drawable != null)
            icon.setImageDrawable(drawable);
        else {
            if (getItem(position) instanceof MediaServerBrowseHelper)
                icon.setImageResource(R.drawable.icon_server);
            else if (getItem(position) instanceof RendererControlHelper)
                icon.setImageResource(R.drawable.icon_renderer);
            else
                icon.setVisibility(View.GONE);
        }

        return row;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View row = inflater.inflate(R.layout.fat_spinner_entry, parent, false);

        TextView tv = (TextView) row.findViewById(R.id.spinnerTarget);
        // Unlike the drop-down row, the closed spinner shows toString() rather than
        // GetDeviceName().
        tv.setText(getItem(position).toString());

        ImageView icon = (ImageView) row.findViewById(R.id.spinnerIcon);
        Drawable drawable = ((DeviceInfoInterface)getItem(position)).GetDeviceIcon(context);
        if (drawable != null)
            icon.setImageDrawable(drawable);
        else {
            if (getItem(position) instanceof MediaServerBrowseHelper)
                icon.setImageResource(R.drawable.icon_server);
            else if (getItem(position) instanceof RendererControlHelper)
                icon.setImageResource(R.drawable.icon_renderer);
            else
                icon.setVisibility(View.GONE);
        }

        return row;
    }
}
