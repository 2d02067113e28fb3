/*
 * Builds and runs the dialog that confirms one download. It fills a name field from the media
 * item, a folder field from Settings and a quality spinner from the item's quality list, and
 * offers a folder chooser. show() locks the screen orientation, shows the dialog and then takes
 * over the OK button, so an unwritable folder keeps the dialog open. On OK with a writable folder,
 * the edited name is written into the media item and the delegate gets the folder, the item and
 * the chosen quality index. The cancel button, the back key and a touch outside all unlock the
 * orientation again.
 */
package com.brinerix.avdownloader.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.brinerix.avdownloader.R;
import com.brinerix.avdownloader.common.Settings;
import com.draberel.android_tools.ActivityTools;
import com.draberel.android_tools.FileTools;
import com.draberel.android_tools.UrlTools;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorQualityItem;

import java.io.File;
import java.util.ArrayList;

public class DownloadDialog {

    /**
     * Callback for a confirmed download; qualityIndex is the spinner position, which follows the
     * order of the media item's quality list.
     */
    public interface Delegate {
        void downloadDialogDidOkClick(String downloadFolder, MediaDetectorItem mediaItem, int qualityIndex);
    }

    /**
     * May be null, in which case OK only closes the dialog.
     */
    private Delegate delegate;
    private Activity activity;
    private MediaDetectorItem mediaItem;
    private AlertDialog alert;

    private Spinner qualitySpinner;
    private EditText editTextMediaName;
    private EditText editTextDownloadFolder;


    public DownloadDialog(Activity activity, Delegate delegate, MediaDetectorItem mediaItem)
    {
        this.delegate = delegate;
        this.activity = activity;
        this.mediaItem = mediaItem;

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.download_dialog, null);

        editTextMediaName = (EditText)dialogView.findViewById(R.id.editTextMediaName);
        editTextMediaName.setText(getName(mediaItem));

        editTextDownloadFolder = (EditText) dialogView.findViewById(R.id.editTextDownloadFolder);
        editTextDownloadFolder.setText(Settings.getInstance().getDownloadFolder());

        qualitySpinner = (Spinner) dialogView.findViewById(R.id.spinnerDownloadQuality);
        ArrayList<String> qualityList = qualityListFromMediaItem(mediaItem);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, qualityList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        qualitySpinner.setAdapter(adapter);
        // With fewer than two qualities there is nothing to choose, so the whole quality row is
        // hidden; the spinner then holds a single "-" entry, or nothing for an empty list.
        if (mediaItem.getQualityItems().size() < 2) {
            dialogView.findViewById(R.id.downloadQualityView).setVisibility(View.GONE);
        }

        dialogView.findViewById(R.id.buttonChooseFolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseFolder();
            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(activity.getResources().getStringArray(R.array.pages)[0]);
        alertDialogBuilder.setView(dialogView);
        // A null listener still creates the button; its real handler is attached in show(), so a
        // click does not dismiss the dialog on its own.
        alertDialogBuilder.setPositiveButton(activity.getString(android.R.string.ok), null);
        alertDialogBuilder.setNegativeButton(activity.getString(android.R.string.cancel),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        DownloadDialog.this.cancelClick();
                    }
                }
        );
        // The back key and a touch outside cancel the dialog without a button.
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DownloadDialog.this.cancelClick();
            }
        });

        alert = alertDialogBuilder.create();
    }

    public void show() {
        // Stays locked while the dialog is up; okClick on success and cancelClick undo it.
        ActivityTools.lockOrientation(activity);
        alert.show();
        // The button is fetched only after alert.show(), once the dialog's buttons exist;
        // replacing its listener keeps the dialog open unless okClick dismisses it.
        Button okButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadDialog.this.okClick();
            }
        });
    }

    private  void okClick() {
        String downloadFolder = editTextDownloadFolder.getText().toString().trim();
        // An unwritable folder only raises a warning on top, and the dialog, the orientation lock
        // and the fields stay as they are so the path can be corrected.
        boolean hasAccessToDownloadFolder = checkFolderAccess(downloadFolder);
        if (hasAccessToDownloadFolder == false) {
            showFolderAccessWarning();
        } else {
            ActivityTools.unlockOrientation(activity);
            alert.dismiss();

            // Passed on as is, e.g. 0 for the single "-" entry when the item has one quality.
            int itemIndex = qualitySpinner.getSelectedItemPosition();
            String mediaName = editTextMediaName.getText().toString().trim();
            mediaItem.setName(mediaName);
            if (delegate != null) {
                delegate.downloadDialogDidOkClick(downloadFolder, mediaItem, itemIndex);
            }
        }
    }

    private  void cancelClick() {
        ActivityTools.unlockOrientation(activity);
    }

    /**
     * File.canWrite gives false for a path that does not exist as well as for one without write
     * permission, so a typed but missing folder is refused too.
     */
    private boolean checkFolderAccess(String folderPath) {
        File folder = new File(folderPath);
        return folder.canWrite();
    }

    private void showFolderAccessWarning() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage(R.string.download_dialog_folder_access_warning);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(activity.getString(android.R.string.ok), null);
        alertDialogBuilder.show();
    }

    private void chooseFolder() {
        OpenFileDialog fileDialog =
                new OpenFileDialog(activity)
                        .setInitPath(getInitPath())
                        .setDisableGoUpRoot()
                        .setFoldersOnlyFilter()
                        .setFolderIcon(activity.getResources().getDrawable(R.drawable.ic_folder))
                        .setAccessDeniedMessage(activity.getString(R.string.access_denied))
                        .setOpenDialogListener(new OpenFileDialog.OpenDialogListener() {
                            @Override
                            public void OnSelectedFile(String fileName) {
                                // Stored in Settings at once, so it becomes the default folder for
                                // later dialogs even if this one is then cancelled.
                                Settings.getInstance().setDownloadFolder(fileName);
                                editTextDownloadFolder.setText(fileName);
                            }
                        });

        fileDialog.show();
    }

    /**
     * Walks up from the external storage directory to the directory directly under "/". For
     * example, /storage/emulated/0 goes to /storage/emulated and then to /storage, whose parent
     * equals "/", so "/storage" is returned. If a file with no parent is reached before "/" is
     * seen, "/mnt" is used.
     */
    private String getInitPath() {
        File dir = Environment.getExternalStorageDirectory();
        File rootDir = new File("/");
        while (true) {
            File parentDir = dir.getParentFile();
            if (parentDir == null) {
                return "/mnt";
            }
            if (parentDir.equals(rootDir)) {
                return dir.getAbsolutePath();
            }
            dir = parentDir;
        }
    }

    private ArrayList<String> qualityListFromMediaItem(MediaDetectorItem mediaItem)
    {
        ArrayList<String> list = new ArrayList<>();
        // A single quality is shown as "-"; otherwise names are listed in the item's own order, so
        // spinner positions match quality indices.
        if (mediaItem.getQualityItems().size() == 1) {
            list.add("-");
        } else {
            for (MediaDetectorQualityItem qualityItem : mediaItem.getQualityItems()) {
                list.add(qualityItem.getName());
            }
        }
        return list;
    }

    /**
     * MEDIA content uses the item's own name. Other content with exactly one quality takes its
     * name from that quality's URL through UrlTools.getFileNameFromUrl and
     * FileTools.getFileNameWithoutExtension; with several qualities it falls back to the item's
     * name.
     */
    private String getName(MediaDetectorItem mediaItem)
    {
        String name;
        if (mediaItem.getContentType() ==  MediaDetectorItem.ContentType.MEDIA) {
            name = mediaItem.getName();
        }
        else {
            if (mediaItem.getQualityItems().size() == 1) {
                MediaDetectorQualityItem qualityItem = mediaItem.getQualityItems().get(0);
                String url = qualityItem.getUrl();
                String fileName = UrlTools.getFileNameFromUrl(url);
                name = FileTools.getFileNameWithoutExtension(fileName);
            }
            else {
                name = mediaItem.getName();
            }
        }

        return name;
    }
}
