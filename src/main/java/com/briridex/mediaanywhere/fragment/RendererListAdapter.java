/*
 * Supplies the rows of a renderer list. Each row is inflated fresh, shows a top separator only on
 * the first row, shows the item's toString as its name, and shows the device icon or a bundled
 * default. The constructor's context must be an Activity, because getView casts it to reach the
 * layout inflater.
 */
package com.briridex.mediaanywhere.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briridex.mediaanywhere.R;
import com.briridex.mediaanywhere.service.DeviceInfoInterface;
import com.briridex.mediaanywhere.service.mediarenderer.RendererControlHelper;

import java.util.List;

/**
 * UPnP RendererControlHelper 设备列表适配器
 */
public class RendererListAdapter extends ArrayAdapter<RendererControlHelper> {

    private Context context;

    /**
     * 构造方法
     */
    public RendererListAdapter(Context context, List<RendererControlHelper> objects) {
        super(context, R.layout.renderer_selectable_list_item, R.id.renderer_name, objects);
        this.context = context;
    }

    /**
     * 获取列表单项视图
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is ignored, so a new row is inflated on every call. Passing parent with
        // attachToRoot false gives the row layout params without adding it to the list.
        convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.renderer_selectable_list_item,
                parent, false);

        // Only position 0 shows the top line: row 0 gets the separator and rows 1, 2 and so on
        // hide it.
        convertView.findViewById(R.id.top_line).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        ((TextView) convertView.findViewById(R.id.renderer_name)).setText(getItem(position).toString());

        ImageView icon = (ImageView) convertView.findViewById(R.id.renderer_icon);
        // The cast requires each list item to implement DeviceInfoInterface; otherwise it throws
        // ClassCastException.
        Drawable d = ((DeviceInfoInterface) getItem(position)).GetDeviceIcon(context);
        // A null icon falls back to the bundled renderer drawable.
        if (d != null)
            icon.setImageDrawable(d);
        else
            icon.setImageResource(R.drawable.icon_renderer);
        return convertView;
    }
}
