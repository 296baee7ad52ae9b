/*
 * Lets the user pick a media server from a spinner, browse its containers in a list, and act on a
 * chosen media item. Selecting a source makes it the active browse helper and loads its root
 * container on a worker thread. Tapping a row either goes back, opens a container, or opens an
 * action dialog for an item that has a URI. Browse results replace the shared
 * ContentDirectoryItems list on the UI thread, and NavigationStack records the ids of visited
 * containers so the back row can return to the parent. The chosen item, held in ActiveMediaItem,
 * can then be played on or sent to a renderer, downloaded to a picked folder, shown as a QR code
 * or shown in detail.
 */
package com.briridex.mediaanywhere.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.briridex.mediaanywhere.Application;
import com.briridex.mediaanywhere.PermissionHandler;
import com.briridex.mediaanywhere.R;
import com.briridex.mediaanywhere.service.MediaService;
import com.briridex.mediaanywhere.service.mediarenderer.RendererControlHelper;
import com.briridex.mediaanywhere.service.mediaserver.ContentDirectoryItem;
import com.briridex.mediaanywhere.service.mediaserver.MediaServerBrowseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

/**
 * One shared instance lives in the static field. getInstance(service) must run before the
 * no-argument getInstance, and the Service it records is used by the refresh link, the spinner
 * adapter and the renderer dialog.
 */
public class MediaBrowseFragment extends Fragment
{
    private static MediaBrowseFragment instance = null;
    private static final String ARG_SERVICE = "service";
    /**
     * Set only when getInstance(service) creates the instance, so a fragment built through the
     * public constructor keeps null here.
     */
    private MediaService Service = null;

    //Spinner面板适配器
    private DeviceSpinnerAdapter MediaSourceAdapter = null;

    //当前正在浏览的媒体服务器
    private MediaServerBrowseHelper ActiveMediaSource = null;
    //当前浏览的ListView适配器
    private ContentListAdapter ContentListAdapter = null;
    //当前浏览的内容目录项目
    private ArrayList<ContentDirectoryItem> ContentDirectoryItems = new ArrayList<>();

    //记录访问栈
    private Stack<String> NavigationStack = new Stack<>();

    private ListView ContentListView = null;

    /**
     * Built anew each time an item's action dialog is shown, and every action listener dismisses
     * it before acting.
     */
    private Dialog MediaItemActionDialog = null;
    //当前操作的媒体目录项
    private ContentDirectoryItem ActiveMediaItem = null;

    //面板控件
    private Spinner MediaSourceDeviceSpinner = null;
    /**
     * NoDevicePanel and BrowsePanel are toggled as a pair, so exactly one of them is visible,
     * depending on whether a source is selected.
     */
    private View NoDevicePanel = null;
    private TextView RefreshDeviceTextView = null;
    private View BrowsePanel = null;


    /**
     * Throws NullPointerException until getInstance(service) has created the instance, and returns
     * that same object afterwards.
     */
    public static MediaBrowseFragment getInstance()
    {
        if (instance == null){
            throw new NullPointerException("MediaBrowseFragment not initialized!");
        }else{
            return instance;
        }

    }

    /**
     * Creates the shared instance on the first call only. Later calls return it unchanged and
     * ignore their service argument.
     */
    public static MediaBrowseFragment getInstance(MediaService service)
    {
        if (instance == null)
        {
            instance = new MediaBrowseFragment();
            instance.Service = service;
        }

        return instance;
    }

    public MediaBrowseFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {

        View rootView = inflater.inflate(R.layout.fragment_media_browse, container, false);
        NoDevicePanel = rootView.findViewById(R.id.no_device_pannel);
        RefreshDeviceTextView = (TextView)rootView.findViewById(R.id.refresh_device_text);
        BrowsePanel = rootView.findViewById(R.id.browse_panel);

        // The view starts on the no-device panel. switchMediaSource swaps it for the browse panel
        // once it gets a non-null source.
        NoDevicePanel.setVisibility(View.VISIBLE);
        BrowsePanel.setVisibility(View.INVISIBLE);
        RefreshDeviceTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Service.refresh();
            }
        });


        // A new adapter is built with each view, but the items list it wraps is a field that
        // outlives the view.
        ContentListAdapter = new ContentListAdapter();
        ContentListView = (ListView)rootView.findViewById(R.id.content_list);
        ContentListView.setVisibility(View.VISIBLE);
        ContentListView.setAdapter(ContentListAdapter);
        ContentListView.setOnItemClickListener(ContentItemClickListener);

        MediaSourceDeviceSpinner = (Spinner) rootView.findViewById(R.id.source_spinner);

        // Created only once and reused on later view creations, so each new spinner is bound to
        // the same adapter over Service's source list.
        if (null == MediaSourceAdapter)
        {
            MediaSourceAdapter = new DeviceSpinnerAdapter<>(getContext(), R.layout.fat_spinner_entry,
                    R.id.device_name, Service.getMediaSourceList());

        }

        MediaSourceDeviceSpinner.setAdapter(MediaSourceAdapter);
        MediaSourceDeviceSpinner.setOnItemSelectedListener(MediaSourceSelectListener);

        return rootView;
    }




    /**
     * Refreshes the media source list, re-selecting a source if the active one is gone.
     */
    public void refresh() {

        // Does nothing until the first onCreateView has built the spinner adapter.
        if(MediaSourceAdapter != null)
        {
            // Re-selects only when a source was active, the list is not empty, and the active
            // source has left the list. It then switches to whatever position the spinner
            // currently has selected, or to the last one left when the list has shrunk below it.
            if(ActiveMediaSource != null
                    && MediaSourceAdapter.GetAllItems().size() > 0
                    && !MediaSourceAdapter.GetAllItems().contains(ActiveMediaSource))
            {
                // For example, with position 3 selected and only two sources left, min(3, 1)
                // switches to position 1. With no selection, -1 passes through and
                // switchMediaSource ignores it.
                switchMediaSource(Math.min(MediaSourceDeviceSpinner.getSelectedItemPosition(),
                        MediaSourceAdapter.GetAllItems().size() - 1));
            }
            MediaSourceAdapter.notifyDataSetChanged();
        }

    }

    //清空浏览列表
    public void cleanContentList()
    {
        // The stack is cleared on the calling thread, which may be a worker thread, while the
        // adapter's list is cleared and notified on the UI thread.
        NavigationStack.clear();
        Application.getInstance().getMainActivity().runOnUiThread(new Runnable(){

            @Override
            public void run()
            {
                // Because the list adapter wraps this same list, clearing it empties the ListView
                // once the adapter is notified.
                ContentDirectoryItems.clear();
                ContentListAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Asks for a folder, starting at the public Downloads directory, and downloads ActiveMediaItem
     * into it. The download listener calls this only when the write-storage permission request
     * returns true.
     */
    public void StartDownload()
    {
        String StartPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        new FileSelectDialog(Application.getInstance().getMainActivity(), StartPath, true, new FileSelectDialog.ItemSelectListener()
        {
            @Override
            public void onItemSelected(File SelectedFile)
            {

                final DownloadFile downloadTask = new DownloadFile(Application.getInstance().getMainActivity(),
                        ActiveMediaItem, SelectedFile.toString());

                // The output path comes from the task itself, so the existence check looks at the
                // exact file the task will write.
                final File OutputFile = downloadTask.GetOutputFile();

                // An existing file needs a yes answer. Yes deletes it and then starts the task,
                // while no closes the dialog and downloads nothing.
                if(OutputFile.exists())
                {
                    StringBuffer msg = new StringBuffer();
                    msg.append(Application.getInstance().getMainActivity().getString(R.string.msg_file_exit));
                    msg.append(OutputFile.toString());
                    msg.append(Application.getInstance().getMainActivity().getString(R.string.msg_replace_file_confirm));

                    AlertDialog.Builder builder1 =
                            new AlertDialog.Builder(Application.getInstance().getMainActivity());
                    // Not cancelable, so the dialog closes only through the yes or no button.
                    builder1.setMessage(msg).setTitle(R.string.dlg_title_replace_file)
                            .setCancelable(false)
                            .setPositiveButton(Application.getInstance().getMainActivity().getString(R.string.btn_text_yes),
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            OutputFile.delete();
                                            downloadTask.execute();
                                        }
                                    }).
                            setNegativeButton(Application.getInstance().getMainActivity().getString(R.string.btn_text_no),
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert1 = builder1.create();
                    alert1.show();
                }else
                {
                    downloadTask.execute();
                }
            }
        });

    }

    /**
     * Each spinner selection switches the active source and reloads its root container.
     */
    final AdapterView.OnItemSelectedListener MediaSourceSelectListener =
            new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
           switchMediaSource(position);

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
            // With no selection, the browse panel is hidden and both the list and the navigation
            // stack are cleared.
            NoDevicePanel.setVisibility(View.VISIBLE);
            BrowsePanel.setVisibility(View.INVISIBLE);
            cleanContentList();
        }
    };

    /**
     * Each tap starts a new thread. Only the dialog and the list updates go back to the UI thread.
     */
    final AdapterView.OnItemClickListener ContentItemClickListener =
            new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
        {
            // Taps made before any source is active are ignored.
            if(ActiveMediaSource == null) return;

            Thread ItemClick = new Thread()
            {
                @Override
                public void run()
                {
                    // ActiveMediaItem is set on every tap, including back and container rows. It
                    // is the item the action listeners later act on.
                    ActiveMediaItem = ContentDirectoryItems.get(position);
                    if(ActiveMediaItem.IsDummyNavigateBackItem())
                    {
                        // The stack's top is the container now shown, so popping leaves the parent
                        // on top. The parent is browsed without a push because it is already on
                        // the stack. For example, with [root, A, B] showing B, the pop leaves
                        // [root, A] and A is browsed.
                        NavigationStack.pop();
                        String LastId = NavigationStack.peek();
                        MediaSourceBrowse(LastId, false);
                    }else if(ActiveMediaItem.IsContainer()){

                        // The container's id is pushed only when its browse succeeds, so a failed
                        // browse leaves the stack unchanged.
                        MediaSourceBrowse(ActiveMediaItem.getId(), true);

                    }else {
                        // Items whose URI is null or empty get no action dialog.
                        if(ActiveMediaItem.GetURI() == null || ActiveMediaItem.GetURI().equals("")) return;
                        ShowMediaItemActionDialog();
                    }
                }
            };
            ItemClick.start();
        }
    };

    /**
     * Play and send share one flow. The flag decides only the dialog title and whether Play is
     * called after the URI is set.
     */
    final View.OnClickListener MediaItemPlayClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            MediaItemActionDialog.dismiss();
            MediaItemPlaySendHandle(true);
        }
    };

    final View.OnClickListener MediaItemSendClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            MediaItemActionDialog.dismiss();
            MediaItemPlaySendHandle(false);
        }
    };

    final View.OnClickListener MediaItemDownloadClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            MediaItemActionDialog.dismiss();
            // The download starts here only if the permission is already granted. Otherwise the
            // request is made and nothing is downloaded from this click.
            if(Application.getInstance().getPermissionHandler()
                    .requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionHandler.PERMISSION_REQUEST_MEDIA_DOWNLOAD))
            {
                StartDownload();
            }
        }
    };

    final View.OnClickListener MediaItemQRBarcodeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            MediaItemActionDialog.dismiss();
            // The QR and detail dialogs both receive ActiveMediaItem, the item whose row opened
            // the action dialog.
            new MediaItemQRBarcodeDialog(getActivity(), ActiveMediaItem);
        }
    };
    final View.OnClickListener MediaItemDetailClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            MediaItemActionDialog.dismiss();
            new ItemInfoDialog(getActivity(), ActiveMediaItem);
        }
    };


    /**
     * Called from the item-click worker thread, so the dialog is built and shown on the main
     * activity's UI thread. Its five action rows are wired to the listener fields above.
     */
    private void ShowMediaItemActionDialog()
    {
        Application.getInstance().getMainActivity().runOnUiThread(() -> {

            MediaItemActionDialog = new Dialog(Application.getInstance().
                    getMainActivity());
            MediaItemActionDialog.setTitle(R.string.dlg_title_select_action);
            View view = MediaItemActionDialog.getLayoutInflater()
                    .inflate(R.layout.media_item_action_dialog,null);

            LinearLayout MediaActionPlay = (LinearLayout)view.findViewById(R.id.media_action_play);
            LinearLayout MediaActionSend = (LinearLayout)view.findViewById(R.id.media_action_send);
            LinearLayout MediaActionDownload = (LinearLayout)view.findViewById(R.id.media_action_download);
            LinearLayout MediaActionQRBarcode = (LinearLayout)view.findViewById(R.id.media_action_barcode);
            LinearLayout MediaActionInfo = (LinearLayout)view.findViewById(R.id.media_action_item_detail);


            MediaActionPlay.setOnClickListener(MediaItemPlayClickListener);
            MediaActionSend.setOnClickListener(MediaItemSendClickListener);
            MediaActionDownload.setOnClickListener(MediaItemDownloadClickListener);
            MediaActionQRBarcode.setOnClickListener(MediaItemQRBarcodeClickListener);
            MediaActionInfo.setOnClickListener(MediaItemDetailClickListener);


            MediaItemActionDialog.setContentView(view);
            MediaItemActionDialog.show();

        });
    }

    /**
     * Lists the service's renderers in a single-choice dialog with no row preselected (-1).
     * Picking a row both closes the dialog and acts on it, and Cancel only closes it.
     */
    private void MediaItemPlaySendHandle(final boolean Play)
    {
        RendererListAdapter SendToRenderAdapter =
                new RendererListAdapter(Application.getInstance().getMainActivity(),
                        Service.getMediaRenderList());
        new AlertDialog.Builder(Application.getInstance().getMainActivity())
                .setTitle(Play ?
                        Application.getInstance().getMainActivity().getString(R.string.item_action_play_to):
                        Application.getInstance().getMainActivity().getString(R.string.item_action_send_to))
                .setSingleChoiceItems(SendToRenderAdapter, -1,
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                        // The chosen index is applied to a fresh call of getMediaRenderList, the
                        // same source the adapter was built from. A null entry is skipped.
                        final RendererControlHelper renderer = Service.getMediaRenderList().get(i);

                        if(renderer != null)
                        {
                            //Show Renderer Control Tab
                            new Thread(){
                                @Override
                                public void run()
                                {
                                    // Runs off the UI thread. The renderer tab is brought up
                                    // first, and after a 500 ms pause the item's URI is set on the
                                    // renderer.
                                    Application.getInstance().getMainActivity().showRendererFragment(renderer);
                                    try
                                    {
                                        // An interrupt only shortens the pause, and the URI is
                                        // still set afterwards.
                                        Thread.sleep(500);
                                    }catch (InterruptedException ex)
                                    {

                                    }
                                    renderer.SetURI(ActiveMediaItem);
                                    if(Play){renderer.Play();}
                                }

                            }.start();
                        }

                    }
                }).setNegativeButton(Application.getInstance().getMainActivity()
                        .getString(R.string.btn_text_cancel),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {

                    }
                }).show();

    }

    /**
     * Browses one container on the active source. On success the shown list is replaced and, if
     * asked, ContainerId is pushed. A Failed callback or a thrown exception leaves both the list
     * and the stack as they were.
     */
    private void MediaSourceBrowse(final String ContainerId, final boolean AddToNavigationStack)
    {
        try
        {
            ActiveMediaSource.Browse(ContainerId, new MediaServerBrowseHelper.BrowseResponseHandler()
            {
                @Override
                public void Successful(ArrayList<ContentDirectoryItem> Items)
                {
                    // The list replacement is queued for the UI thread, while the push below
                    // happens at once on the callback's thread, so the stack may change before the
                    // list does.
                    Application.getInstance().getMainActivity().runOnUiThread(() -> {
                        ContentDirectoryItems.clear();
                        ContentDirectoryItems.addAll(Items);
                        ((ArrayAdapter<ContentDirectoryItem>) ContentListView.getAdapter())
                                .notifyDataSetChanged();
                    });
                    if(AddToNavigationStack)
                    {
                        NavigationStack.push(ContainerId);
                    }
                }

                @Override
                public void Failed(String ErrorMsg)
                {

                }
            });
        }catch (Exception ex)
        {

        }
    }


    private void switchMediaSource(int position)
    {
        // Negative positions, such as the spinner's no-selection value, are ignored.
        if(position < 0)
            return;

        // Items of the spinner adapter are taken to be MediaServerBrowseHelper instances.
        ActiveMediaSource = (MediaServerBrowseHelper)MediaSourceAdapter.getItem(position);
        if(ActiveMediaSource != null)
        {
            NoDevicePanel.setVisibility(View.INVISIBLE);
            BrowsePanel.setVisibility(View.VISIBLE);
            Thread AsyncBrowse = new Thread(){
                @Override
                public void run()
                {
                    try
                    {
                        // Clearing first empties both the stack and the list, so the root id
                        // pushed by the following browse becomes the stack's only entry.
                        cleanContentList();
                        MediaSourceBrowse(MediaServerBrowseHelper.RootContainerId, true);

                    }catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };
            AsyncBrowse.start();

        }
    }


    /**
     * Draws each row of the fragment's ContentDirectoryItems with an icon chosen by the item's
     * kind.
     */
    class ContentListAdapter extends ArrayAdapter<ContentDirectoryItem>
    {

        public ContentListAdapter()
        {
            // Passing ContentDirectoryItems makes ArrayAdapter use that same list, so the fragment
            // edits the list directly and then only calls notifyDataSetChanged.
            super(Application.getInstance().getMainActivity(), R.layout.content_item_row,
                    R.id.content_item_lable, ContentDirectoryItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ContentDirectoryItem Item = ContentDirectoryItems.get(position);
            // super.getView reuses or inflates content_item_row and fills the label from the
            // item's toString. The text is then overwritten below.
            View view = super.getView(position, convertView, parent);
            final ImageView LabelImageView = view.findViewById(R.id.content_item_icon);

            TextView LabelTextView = view.findViewById(R.id.content_item_lable);

            // A back row shows the return icon with "..", a container shows the folder icon with
            // its title, and any other item shows an icon chosen by its class prefix.
            if(Item.IsDummyNavigateBackItem())
            {
                LabelImageView.setImageResource(R.drawable.icon_media_return);
                LabelTextView.setText("..");
            }else if(Item.IsContainer()){

                LabelImageView.setImageResource(R.drawable.icon_media_folder);
                LabelTextView.setText(Item.getTitle());

            }else{

                String Clazz = Item.getClazz();

                // For example, a class of object.item.videoItem starts with object.item.video and
                // gets the video icon. A class matching none of the three prefixes gets the
                // generic file icon.
                if(Clazz.startsWith("object.item.audio"))
                {
                    LabelImageView.setImageResource(R.drawable.icon_media_music);

                }else if(Clazz.startsWith("object.item.video"))
                {
                    LabelImageView.setImageResource(R.drawable.icon_media_video);

                }else if(Clazz.startsWith("object.item.image"))
                {
                    LabelImageView.setImageResource(R.drawable.icon_media_image);
                }else {

                    LabelImageView.setImageResource(R.drawable.icon_media_file);
                }

                LabelTextView.setText(Item.getTitle());

            }

            return view;
        }
    }


}
