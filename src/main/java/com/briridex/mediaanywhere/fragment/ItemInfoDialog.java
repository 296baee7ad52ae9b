/*
 * Shows a read-only dialog listing the details of one content directory item as label and value
 * rows. GetItemInfo collects the pairs from the item's metadata and first resource into
 * ItemInfoDetails, which ItemInfoAdapter then renders, so GetItemInfo must run before the adapter
 * is made. The dialog has a single OK button that closes it.
 */
package com.briridex.mediaanywhere.fragment;

import android.app.Dialog;
import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.briridex.mediaanywhere.R;
import com.briridex.mediaanywhere.Utility;
import com.briridex.mediaanywhere.service.mediaserver.ContentDirectoryItem;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.jupnp.support.model.Res;
import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.item.Item;

public class ItemInfoDialog {

    private Context m_context;
    private Dialog m_alertDialog;

    private List<Pair<String, String>> ItemInfoDetails = null;

    public ItemInfoDialog(Context _context, ContentDirectoryItem detailitem) {
        // A null item is rejected at once, while a null inner Item only leaves the list empty.
        if (detailitem == null)
            throw new IllegalArgumentException("Argument item cannot be empty!");

        m_context = _context;
        // m_context must be set first because the labels are loaded from string resources, and the
        // list must exist before the adapter constructor receives it.
        GetItemInfo(detailitem);
        ItemInfoAdapter adapter = new ItemInfoAdapter(R.layout.device_info_row, R.id.device_info_item);

        m_alertDialog = new Dialog(m_context);
        m_alertDialog.setTitle(m_context.getString(R.string.dlg_title_detail_info));
        View dialogview = m_alertDialog.getLayoutInflater().inflate(R.layout.big_list_dialog_layout, null);
        ListView list = (ListView)dialogview.findViewById(R.id.dialog_list);
        Button okbutton = (Button)dialogview.findViewById(R.id.dialog_button1);
        Button splitbutton = (Button)dialogview.findViewById(R.id.dialog_button2);
        okbutton.setText(m_context.getString(R.string.btn_text_ok));
        // The shared layout has a second button that this dialog does not use.
        splitbutton.setVisibility(View.GONE);
        list.setAdapter(adapter);

        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_alertDialog.dismiss();
            }
        });

        m_alertDialog.setContentView(dialogview);
        m_alertDialog.show();
    }

    /**
     * Rows come out in a fixed order: title and creator; then size, MIME type, class and protocol,
     * only when a first resource exists; then URL, restricted flag and write status.
     */
    private void GetItemInfo(ContentDirectoryItem detailitem) {
        ItemInfoDetails = new ArrayList<Pair<String, String>>();

        Item item = detailitem.GetItem();
        if (item == null)
            return;

        ItemInfoDetails.add(new Pair<String, String>(m_context.getString(R.string.item_detail_title), item.getTitle()));
        ItemInfoDetails.add(new Pair<String, String>(m_context.getString(R.string.item_detail_creator), item.getCreator()));
        if (item.getResources().size() > 0) {
            // Only the first resource is described, even when the item has several.
            Res res = item.getResources().get(0);
            if (res != null) {
                // Any exception while reading or formatting the size just leaves the size row out.
                try {
                    ItemInfoDetails.add(new Pair<String, String>(m_context.getString(R.string.item_detail_size), Utility.getFileSizeFromLong(res.getSize())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Missing protocol info or a missing MIME type gives an empty value rather than
                // skipping the row.
                if (res.getProtocolInfo()!=null && res.getProtocolInfo().getContentFormatMimeType()!=null)
                    ItemInfoDetails.add(new Pair<String, String>(m_context.getString(R.string.item_detail_mimetype), res.getProtocolInfo().getContentFormatMimeType().toString()));
                else
                    ItemInfoDetails.add(new Pair<String, String>(m_context.getString(R.string.item_detail_mimetype), ""));
                ItemInfoDetails.add(new Pair<String, String>(m_context.getString(R.string.item_detail_clazz), detailitem.getClazz()));
                if (res.getProtocolInfo()!=null && res.getProtocolInfo().getProtocol()!=null)
                    ItemInfoDetails.add(new Pair<String, String>(m_context.getString(R.string.item_detail_protocol), res.getProtocolInfo().getProtocol().toString()));
                else
                    ItemInfoDetails.add(new Pair<String, String>(m_context.getString(R.string.item_detail_protocol), ""));
            }

        }

        String resuri="";
        try {
            // The URI is shown percent-decoded, so %20 reads as a space. If decoding throws, the
            // raw URI is shown, and a null URI becomes an empty string.
            resuri = URLDecoder.decode(((detailitem.GetURI()==null) ? "": detailitem.GetURI()), "UTF-8");
        }
        catch (Exception e) {
            resuri = ((detailitem.GetURI()==null) ? "": detailitem.GetURI());
        }

        ItemInfoDetails.add( new Pair<String, String>(m_context.getString(R.string.item_detail_url), resuri));
        ItemInfoDetails.add( new Pair<String, String>(m_context.getString(R.string.item_detail_restricted), Boolean.toString(item.isRestricted())));
        WriteStatus writeStatus = item.getWriteStatus();
        if (writeStatus!=null)
            ItemInfoDetails.add( new Pair<String, String>(m_context.getString(R.string.item_detail_writestatus), writeStatus.toString()));
        else
            ItemInfoDetails.add( new Pair<String, String>(m_context.getString(R.string.item_detail_writestatus), ""));

        // Null values, such as a missing title or creator, become empty strings so that every row
        // has text.
        for (int i=0; i<ItemInfoDetails.size(); i++)
            if (ItemInfoDetails.get(i).second == null)
                ItemInfoDetails.set(i, new Pair<String, String>(ItemInfoDetails.get(i).first, ""));
    }

    public class ItemInfoAdapter extends ArrayAdapter<Pair<String, String>> {

        public ItemInfoAdapter(int resource, int textViewResourceId) {
            super(m_context, resource, textViewResourceId, ItemInfoDetails);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter inflates the row; both text views are then set from the pair at
            // this position.
            View row = super.getView(position, convertView, parent);

            TextView name = (TextView) row.findViewById(R.id.device_info_item);
            TextView valuestring = (TextView) row.findViewById(R.id.device_info_value);
            name.setText(ItemInfoDetails.get(position).first);
            if (ItemInfoDetails.get(position).second!=null)
                valuestring.setText(ItemInfoDetails.get(position).second);
            else
                valuestring.setText("");

            return (row);
        }
    }

}
