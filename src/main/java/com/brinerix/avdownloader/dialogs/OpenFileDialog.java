/*
 * Lets the user walk the folder tree inside an AlertDialog and reports the folder they stop in.
 * The builder-style setters configure the dialog, and setInitPath must come before show for the
 * first listing to start there. show builds the adapter, list and dialog. Row clicks go through
 * changeDir, which refills the same adapter from getNames and retitles the dialog. currentPath is
 * the shared state that getNames lists, the title shows and OK reports.
 */
package com.brinerix.avdownloader.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Folder browser: shows the folders of the current path, and on OK hands that path to the
 * listener.
 */
public class OpenFileDialog {
    /**
     * onItemClick compares row names with this to go up instead of into a child folder.
     */
    private static final String PARENT_DIR = "..";

    public interface OpenDialogListener {
        /**
         * Receives the folder path that was current when OK was pressed.
         */
        void OnSelectedFile(String fileName);
    }

    private Activity activity;
    /**
     * initPath is the upper limit when going up is disabled, while currentPath is what is listed
     * and reported. Both start at the file system root.
     */
    private String initPath = "/";
    private String currentPath = "/";
    /**
     * When set, getNames leaves out the ".." row in initPath, so the list can't climb above the
     * start folder.
     */
    private boolean disableGoUpRoot = false;
    /**
     * With null, listFiles returns files too; clicking a file then fails in changeDir because
     * listFiles gives null for it.
     */
    private FileFilter filter = null;
    private Drawable folderIcon = null;
    /**
     * Toast text for folders that can't be opened; it is empty unless set.
     */
    private String accessDeniedMessage = "";
    private OpenDialogListener listener = null;
    private ArrayAdapter<String> adapter;
    private AlertDialog alertDialog;

    public OpenFileDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sets both paths, so the first listing starts here and the go-up limit is here too.
     */
    public OpenFileDialog setInitPath(String path) {
        initPath = path;
        currentPath = path;
        return this;
    }

    public OpenFileDialog setDisableGoUpRoot() {
        disableGoUpRoot = true;
        return this;
    }

    public OpenFileDialog setFoldersOnlyFilter() {
        filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };
        return this;
    }

    public OpenFileDialog setFolderIcon(Drawable icon) {
        folderIcon = icon;
        return this;
    }

    public OpenFileDialog setAccessDeniedMessage(String message) {
        accessDeniedMessage = message;
        return this;
    }

    public OpenFileDialog setOpenDialogListener(OpenDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        // Built from the current listing; changeDir later changes this same adapter in place.
        adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, getNames()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                // Only folders are listed, and ".." is one too, so every row gets the folder icon.
                v.setCompoundDrawablesWithIntrinsicBounds(folderIcon, null, null, null);
                return v;
            }
        };

        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = adapter.getItem(position);
                File current = new File(currentPath);
                // getParentFile can't be null here, because getNames offers ".." only when a
                // parent exists. Any other name resolves as a child of currentPath.
                File dir = PARENT_DIR.equals(name) ? current.getParentFile() : new File(current, name);
                changeDir(dir);
            }
        });

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
        // The title starts as the path, and changeDir keeps it in step.
        dlgAlert.setTitle(currentPath);
        dlgAlert.setView(listView);
        // OK reports the path currently shown; Cancel has no listener and only closes.
        dlgAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.OnSelectedFile(currentPath);
                }
            }
        });
        dlgAlert.setNegativeButton(android.R.string.cancel, null);

        alertDialog = dlgAlert.create();
        alertDialog.show();
    }

    /**
     * Stays in the current folder, with a toast, when the chosen one can't be read.
     */
    private void changeDir(File dir) {
        // The listFiles check also catches folders that claim to be readable but can't be listed,
        // and plain files, for which listFiles returns null.
        if (!dir.canRead() || dir.listFiles(filter) == null) {
            Toast.makeText(activity, accessDeniedMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        // Because ".." is resolved with getParentFile, the stored path never contains it; for
        // example, choosing ".." in /sdcard/x gives /sdcard.
        currentPath = dir.getPath();
        // Clearing and then adding replaces the rows in the same adapter the ListView already
        // holds.
        adapter.clear();
        adapter.addAll(getNames());
        adapter.notifyDataSetChanged();
        alertDialog.setTitle(currentPath);
    }

    /**
     * Names in the current folder sorted, after a ".." row unless going up is not possible.
     */
    private List<String> getNames() {
        List<String> names = new ArrayList<>();
        File current = new File(currentPath);
        // At the start folder with going up disabled there is no ".." row; at "/" there is none
        // either, because getParentFile returns null there.
        boolean atRoot = disableGoUpRoot && current.equals(new File(initPath));
        if (!atRoot && current.getParentFile() != null) {
            names.add(PARENT_DIR);
        }

        File[] files = current.listFiles(filter);
        // listFiles returns null for a folder that can't be listed, and then only the ".." row may
        // remain.
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // The sort ignores case, so "music" and "Movies" sort as Movies, then music.
                    return f1.getName().compareToIgnoreCase(f2.getName());
                }
            });
            for (File file : files) {
                names.add(file.getName());
            }
        }
        return names;
    }
}
