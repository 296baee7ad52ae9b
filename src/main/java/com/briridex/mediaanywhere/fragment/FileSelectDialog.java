/*
 * Shows a dialog for browsing the file system from a start folder and hands the chosen file or
 * folder to an ItemSelectListener. The constructor builds and shows the dialog at once. listDirs
 * refills the shared m_items list for the current folder, and DirAdapter renders that list.
 * Tapping a folder or the .. entry changes m_currentDir, updates the title, relists the folder and
 * installs a new adapter. Tapping a file returns it unless only folders may be chosen, and the
 * first button returns the current folder.
 */
package com.briridex.mediaanywhere.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briridex.mediaanywhere.R;
import com.briridex.mediaanywhere.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileSelectDialog {

    List<File> m_items = new ArrayList<>();
    Dialog m_alertDialog;
    Context m_context;
    File m_currentDir;
    /**
     * May be null; both selection paths check it before calling and still dismiss the dialog.
     */
    ItemSelectListener m_resultListener = null;
    /**
     * When true, files are listed but cannot be picked, so the current-folder button is the only
     * way to return a result.
     */
    private boolean folderSelectionOnly = false;
    TextView m_titleText;
    ListView m_list;

    public FileSelectDialog(Context _context, String folder, boolean _folderSelectionOnly, ItemSelectListener _resultListener) {
        m_context = _context;
        m_resultListener = _resultListener;
        folderSelectionOnly = _folderSelectionOnly;
        if (folder != null) {
            m_currentDir = new File(folder);
        }
        else {
            // Without a start folder, browsing begins in the public Downloads directory.
            m_currentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }

        m_alertDialog = new Dialog(m_context);
        View dlg = m_alertDialog.getLayoutInflater().inflate(R.layout.big_list_dialog_layout, null);
        m_list = (ListView)dlg.findViewById(R.id.dialog_list);
        m_titleText = (TextView)dlg.findViewById(R.id.dialog_title);
        Button button1 = (Button)dlg.findViewById(R.id.dialog_button1);
        Button button2 = (Button)dlg.findViewById(R.id.dialog_button2);
        button1.setText(R.string.dlg_title_current_folder);
        button2.setText(R.string.btn_text_cancel);

        m_titleText.setText(m_context.getString(R.string.dlg_label_folder) + m_currentDir.getAbsolutePath());

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_resultListener != null) {
                    // Returns the folder being shown, whether or not files are selectable.
                    m_resultListener.onItemSelected(m_currentDir);
                }
                m_alertDialog.dismiss();
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_alertDialog.dismiss();
            }
        });

        // m_items must be filled before the adapter is built over it.
        listDirs();
        DirAdapter adapter = new DirAdapter(R.layout.file_select_row, R.id.file_select_row_label);
        m_list.setAdapter(adapter);

        m_list.setOnItemClickListener(listItemClickListener);

        m_alertDialog.setContentView(dlg);
        m_alertDialog.show();
    }

    public void onClick(DialogInterface dialog, int which) {
    }

    public interface ItemSelectListener {
        void onItemSelected(File result);
    }

    private final AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            File sel = null;
            if (position < 0 || position >= m_items.size())
                return;
            sel = m_items.get(position);
            // A folder picker takes no file: tapping one leaves the current folder as it is.
            if (sel.isFile() && folderSelectionOnly)
                return;

            // if directory go into directory else we have found the file to return so return it.
            if (sel.isFile() && !folderSelectionOnly){
                // A picked file ends the dialog, and the caller learns of it only through the
                // listener.
                if (m_resultListener != null)
                    m_resultListener.onItemSelected(sel);
                m_alertDialog.dismiss();
                return;
            }
            else {
                // The .. entry is a bare relative File, so its name is checked and the parent of
                // m_currentDir is used instead of the entry itself.
                if (m_items.get(position).getName().equals("..")){
                    m_currentDir = m_currentDir.getParentFile();
                }
                else {
                    m_currentDir = m_items.get(position);
                }
                m_titleText.setText(m_context.getString(R.string.dlg_label_folder) + m_currentDir.getAbsolutePath());
            }
            listDirs();
            DirAdapter adapter = new DirAdapter(R.layout.file_select_row, R.id.file_select_row_label);
            m_list.setAdapter(adapter);
        }
    };

    private void listDirs(){
        // Rebuilds m_items in place in this order: a .. entry unless the folder has no parent,
        // then subfolders, then all other entries, each group sorted by lower-cased name. For
        // example, folders B and a with files c.txt and A.txt list as a, B, A.txt, c.txt.
        m_items.clear();
        // listFiles gives null when the path is not a readable directory, and the list then holds
        // at most the .. entry.
        File[] dirs = m_currentDir.listFiles();
        List<File> folders = new ArrayList<>();
        List<File> files = new ArrayList<>();

        if(m_currentDir.getParent() != null)
            m_items.add(new File(".."));

        if(dirs!=null) {
            for (File dir:dirs) {
                // Anything that is not a directory is grouped with the files here.
                if(!dir.isDirectory())
                    files.add(dir);
                else
                    folders.add(dir);
            }
            Collections.sort(folders, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                }
            });
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                }
            });
        }
        m_items.addAll(folders);
        m_items.addAll(files);
    }

    public class DirAdapter extends ArrayAdapter<File> {

        public DirAdapter(int resource, int textViewResourceId) {
            super(m_context, resource, textViewResourceId, m_items);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter supplies the inflated row; the label, size and icon views are then
            // overwritten for this entry.
            View row = super.getView(position, convertView, parent);

            TextView name = (TextView) row.findViewById(R.id.file_select_row_label);
            TextView size = (TextView) row.findViewById(R.id.file_select_row_size);
            ImageView icon = (ImageView) row.findViewById(R.id.file_select_row_icon);

            if (m_items.get(position)==null) {
                name.setText("..");
                icon.setImageResource(R.drawable.icon_return);
                size.setText("");
            }
            else {
                File f = m_items.get(position);
                name.setText(f.getName());
                // Folders show no size, and files show their length as formatted by
                // Utility.getFileSizeFromLong.
                if (f.isDirectory()) {
                    icon.setImageResource(R.drawable.icon_media_folder);
                    size.setText("");
                } else {
                    icon.setImageResource(R.drawable.icon_media_file);
                    size.setText(Utility.getFileSizeFromLong(f.length()));
                }

            }
            return (row);
        }
    }
}
