/*
 * Binds a settings screen for the local media server and renderer to static configuration fields
 * on MediaServer and MediaRenderer. onCreateView finds each widget and attaches listeners that
 * write every edit straight into those static fields, then calls RefreshSetting to load the
 * current values into the widgets. onResume reloads the values and onPause saves them through
 * Application.saveConfiguration. The shared-folder list is an adapter over MediaServer.SharedItems
 * itself. The click listener, the remove button and the row renderer all read and write the one
 * selectedShareItem index.
 */
package com.briridex.mediaanywhere.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briridex.mediaanywhere.Application;
import com.briridex.mediaanywhere.R;
import com.briridex.mediaanywhere.service.MediaService;
import com.briridex.mediaanywhere.service.mediarenderer.MediaRenderer;
import com.briridex.mediaanywhere.service.mediaserver.MediaServer;

import java.io.File;

public class LocalMediaServiceSettingFragment extends Fragment
{
    private static final String ARG_SERVICE = "service";
    /**
     * Instance field, so the path is read once, when the fragment object is constructed.
     */
    private final  String    StartDir   = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Process-wide single fragment handed out by getInstance.
     */
    private static LocalMediaServiceSettingFragment instance    = null;
    private        MediaService                     service     = null;

    private EditText            serverName           = null;
    private AppCompatCheckBox   serverAutoStart      = null;
    private AppCompatCheckBox   serverShareImages    = null;
    private AppCompatCheckBox   serverShareAudio     = null;
    private AppCompatCheckBox   serverShareVideo     = null;
    private ImageButton         serverAddFolder      = null;
    private ImageButton         serverRemoveFolder   = null;
    private ListView            serverShareFolderList= null;
    /**
     * Index into MediaServer.SharedItems of the highlighted row, or -1 when nothing is selected;
     * the remove button acts on it.
     */
    private int                 selectedShareItem    = -1;

    private EditText            rendererName         = null;
    private AppCompatCheckBox   rendererAutoStart    = null;
    private AppCompatCheckBox   rendererAutoClosePlayer = null;

    /**
     * Posts notifyDataSetChanged to the main activity's UI thread, so callers need not already be
     * on it. Because the adapter wraps MediaServer.SharedItems directly, a change made to that
     * list appears only after this redraw, and the redraw also repaints the selection highlight.
     */
    private void UpdateMediaServerShareList()
    {
        Application.getInstance().getMainActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                ArrayAdapter<String> adapter = (ArrayAdapter<String>)serverShareFolderList.getAdapter();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Only the first call creates the fragment and stores its service; later calls return that
     * same object and ignore their argument.
     */
    public static LocalMediaServiceSettingFragment getInstance(MediaService service)
    {
        if(instance == null)
        {
            instance = new LocalMediaServiceSettingFragment();
            instance.service = service;
        }
        return instance;
    }

    public LocalMediaServiceSettingFragment()
    {
    }

    /**
     * Requires onCreateView to have bound the widgets, since every field starts null. Setting text
     * and checked state fires the listeners attached in onCreateView, which write the same values
     * back into the static fields.
     */
    public void RefreshSetting()
    {
        serverName.setText(MediaServer.FriendlyName);
        serverAutoStart.setChecked(MediaServer.AutoStart);
        serverShareImages.setChecked(MediaServer.ShareAllImages);
        serverShareAudio.setChecked(MediaServer.ShareAllMusic);
        serverShareVideo.setChecked(MediaServer.ShareAllVideo);

        rendererName.setText(MediaRenderer.FriendlyName);
        rendererAutoStart.setChecked(MediaRenderer.AutoStart);
        rendererAutoClosePlayer.setChecked(MediaRenderer.AutoClosePlayerUI);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_local_media_service_setup, container, false);

        serverName               = (EditText)view.findViewById(R.id.server_name);
        serverAutoStart          = (AppCompatCheckBox)view.findViewById(R.id.server_auto_start);
        serverShareImages        = (AppCompatCheckBox)view.findViewById(R.id.server_share_images);
        serverShareAudio         = (AppCompatCheckBox)view.findViewById(R.id.server_share_audio);
        serverShareVideo         = (AppCompatCheckBox)view.findViewById(R.id.server_share_video);
        serverAddFolder          = (ImageButton)view.findViewById(R.id.server_add_folder);
        serverRemoveFolder       = (ImageButton)view.findViewById(R.id.server_remove_folder);
        serverShareFolderList    = (ListView)view.findViewById(R.id.server_share_folder_list);

        rendererName             = (EditText)view.findViewById(R.id.renderer_name);
        rendererAutoStart        = (AppCompatCheckBox)view.findViewById(R.id.renderer_auto_start);
        rendererAutoClosePlayer  = (AppCompatCheckBox)view.findViewById(R.id.renderer_auto_close_player);

        serverShareFolderList.setScrollbarFadingEnabled(true);

        // Clicking the selected item again clears the selection
        serverShareFolderList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                // Toggles the selection: with row 2 selected, tapping row 2 again sets -1, while
                // tapping row 4 moves it to 4. Both paths redraw the list so the highlight
                // follows.
                if(selectedShareItem != position)
                {
                    selectedShareItem = position;
                    UpdateMediaServerShareList();
                }
                else
                {
                    selectedShareItem = -1;
                    UpdateMediaServerShareList();
                }
            }
        });

        // Created only after the click listener is set, and rebuilt on every onCreateView over the
        // same SharedItems list.
        ShareItemListAdapter adapter = new ShareItemListAdapter();
        serverShareFolderList.setAdapter(adapter);

        serverName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Runs on every keystroke, so the server name is updated live, not when editing
                // finishes.
                MediaServer.FriendlyName = s.toString();
            }
        });

        serverAutoStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                MediaServer.AutoStart = isChecked;
            }
        });

        serverShareImages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                MediaServer.ShareAllImages = isChecked;
            }
        });

        serverShareAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                MediaServer.ShareAllMusic = isChecked;
            }
        });

        serverShareVideo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                MediaServer.ShareAllVideo = isChecked;
            }
        });

        serverAddFolder.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The picker opens at the external storage directory, taken when this fragment
                // was created.
                new FileSelectDialog(Application.getInstance().getMainActivity(), StartDir, false, new FileSelectDialog.ItemSelectListener()
                {
                    @Override
                    public void onItemSelected(File item)
                    {
                        // The duplicate check ignores case, so a path differing from an existing
                        // entry only in letter case is not added again.
                        boolean bAdd = true;
                        for(String addedItem : MediaServer.SharedItems)
                        {
                            if(addedItem.equalsIgnoreCase(item.getAbsolutePath()))
                            {
                                bAdd = false;
                                break;
                            }
                        }
                        if(bAdd)
                        {
                            // Mutates the backing list directly instead of going through the
                            // adapter, which is why the explicit list refresh follows.
                            MediaServer.SharedItems.add(item.getAbsolutePath());
                            UpdateMediaServerShareList();
                        }
                    }
                });
            }
        });

        serverRemoveFolder.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Does nothing when no row is selected (-1) or the stored index is past the end of
                // the list.
                if(selectedShareItem >= 0 && selectedShareItem < MediaServer.SharedItems.size())
                {
                    MediaServer.SharedItems.remove(selectedShareItem);
                    // Keeps the selection on a valid row after removal. Removing index 2 from
                    // three items leaves two, so the selection moves to 1. Removing the only item
                    // leaves size 0 and sets -1, clearing the selection.
                    if(selectedShareItem >= MediaServer.SharedItems.size())
                    {
                        selectedShareItem = MediaServer.SharedItems.size() -1;
                    }
                    UpdateMediaServerShareList();
                }
            }
        });

        rendererName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                MediaRenderer.FriendlyName = s.toString();
            }
        });

        rendererAutoStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                MediaRenderer.AutoStart = isChecked;
            }
        });

        rendererAutoClosePlayer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                MediaRenderer.AutoClosePlayerUI = isChecked;
            }
        });
        // Called after all listeners are attached, so loading the values re-fires them with
        // unchanged data.
        RefreshSetting();
        return view;
    }

    @Override
    public void onPause()
    {
        // Persists everything the listeners wrote into the static fields whenever the screen
        // leaves the foreground.
        Application.getInstance().saveConfiguration();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Pulls the static values back into the widgets, picking up any changes made elsewhere
        // while the fragment was paused.
        RefreshSetting();
        super.onResume();
    }

    /**
     * Row renderer for the shared-folder list. Inner (non-static) class so getView can read the
     * fragment's selectedShareItem.
     */
    class ShareItemListAdapter extends ArrayAdapter<String>
    {
        public ShareItemListAdapter()
        {
            // Passes MediaServer.SharedItems itself as the adapter's data, so the adapter and the
            // fragment's handlers work on the same list.
            super(Application.getInstance().getMainActivity(), R.layout.content_item_row, R.id.content_item_lable, MediaServer.SharedItems);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            // The base class inflates or recycles a content_item_row view and fills the label text
            // from the item's string.
            View itemView = super.getView(position, view, parent);
            ImageView icon       = (ImageView)itemView.findViewById(R.id.content_item_icon);
            TextView label       = (TextView)itemView.findViewById(R.id.content_item_lable);
            ImageView actionIcon = (ImageView)itemView.findViewById(R.id.content_item_action_icon);
            // The row's action icon is not used in this list, so it is hidden on every bind.
            actionIcon.setVisibility(View.GONE);
            String item = MediaServer.SharedItems.get(position);
            label.setText(item);
            // Both branches set a background because recycled row views keep whatever background
            // they had before.
            if(selectedShareItem == position)
                itemView.setBackgroundResource(R.color.clickable_highlight);
            else
                itemView.setBackgroundResource(R.color.transparency);

            File file = new File(item);
            // A path that is not an existing regular file, including a missing one, is shown with
            // the folder icon.
            if(file.isFile())
                icon.setImageResource(R.drawable.icon_media_file);
            else
                icon.setImageResource(R.drawable.icon_media_folder);


            return itemView;
        }
    }
}
