/*
 * Lists the files in the configured output folder, together with image-like files sitting directly
 * in the public Download folder, sorted newest first, and offers open, delete, rename and share
 * actions on a tapped file. onCreate reads the saved settings through getPreference, which settles
 * finalOutputFolder (a /Download/<sub>/ form on Android 11 and above), creates that folder if
 * needed and builds the list adapter. updateFileItems is the refresh path: it clears and refills
 * mFileLists, sorts it and notifies the adapter, and it is reused for entering a tapped directory
 * and after a delete or rename. A tap on a file opens a dialog whose item index picks the action,
 * and file URIs go through FileProvider from Android 7 and as plain file URIs below that.
 */
package com.brirofen.imageconverter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.brirofen.imageconverter.adapter.FileChooserAdapter;
import com.brirofen.imageconverter.adapter.FileInfo;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OutputFileActivity extends AppCompatActivity {
    private ListView lvOutputFiles;
    /**
     * Backing list for the adapter; it is created once and then cleared and refilled in place by
     * updateFileItems, so every refresh works on the same instance.
     */
    private ArrayList<FileInfo> mFileLists;
    private FileChooserAdapter mAdapter;

    /**
     * Root folder of the listing, set once in onCreate from finalOutputFolder. Delete and rename
     * refresh from here, so the view returns to the root even after the user has entered a
     * subfolder.
     */
    private String mSdcardRootPath;
    private String SCAN_PATH ;
    private String mLastFilePath;

    /**
     * Listing of the settings folder taken by openAllImages; filePosition indexes the chosen file
     * in it, or stays 0 when no entry matches.
     */
    private File[] allFiles;
    private int filePosition = 0;
    public String themePref1 = "default";
    public String themePref2 = "default";
    /**
     * Filled by getPreference from the stored settings. settingText1 holds the folder text as
     * stored, which on Android 11 and above is the short form starting with /Download/ rather than
     * an absolute path.
     */
    public String settingText1   = "";
    public String settingList1   = "";
    public String settingList2   = "";
    public Boolean settingSwith  = true;
    public Boolean settingSwith2 = true;
    /**
     * Subfolder name under Download used on Android 11 and above; finalOutputFolder is the
     * absolute folder that is created and listed.
     */
    public String subFolder = "ImageConverter";
    public String finalOutputFolder = "";

    /**
     * Returns true when the path already exists or mkdir creates it. mkdir makes only the last
     * level, so if a parent is missing the result is false and nothing is created.
     */
    boolean isFolderExists(String str) {
        File f = new File(str);
        if (!f.exists()) {
            if (f.mkdir()) return true;
            else return false;
        }else {
            return true;
        }
    }
    /**
     * Resets the output folder to the app default and saves it under settings_text. Below Android
     * 11 the saved text and finalOutputFolder are both the absolute path ending in
     * /imageconverter/; from Android 11 the saved text is the short form /Download/imageconverter/
     * while finalOutputFolder is the absolute Downloads path plus that subfolder.
     */
    public void setDefaultFolder() {

        finalOutputFolder = Environment.getExternalStorageDirectory().toString() + "/imageconverter/";
        String folder = finalOutputFolder;

        //For Android 11 or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            subFolder = "imageconverter";
            finalOutputFolder  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/"+ subFolder + "/";
            folder = "/Download/"+ subFolder + "/";
        }

        settingText1  = folder;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        // commit writes synchronously, so the saved value is in place before control returns to
        // getPreference and onCreate.
        editor.putString("settings_text", folder);
        editor.commit();
    }

    /**
     * Loads the settings and derives finalOutputFolder. An empty stored folder falls back to
     * setDefaultFolder; otherwise, below Android 11, the stored text is used as is. From Android
     * 11 the text must start with /Download/: text shorter than ten characters resets to the
     * default, and a different prefix is rewritten to /Download/imageconverter/, saved, and
     * reported with a toast.
     */
    public void getPreference(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OutputFileActivity.this);
        themePref1   = prefs.getString("themePref",  "default");
        settingText1 = prefs.getString("settings_text",  "").trim();
        settingList1 = prefs.getString("settings_list",  "0");
        settingSwith = prefs.getBoolean("settings_switch",  true);
        settingSwith2 = prefs.getBoolean("settings_switch2",  false);

        if (settingText1 == null || "".equals(settingText1)) {
            setDefaultFolder();
        }else {
            finalOutputFolder = settingText1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Ten is the length of "/Download/", so the prefix check below needs at least that
                // many characters.
                if (settingText1.length() < 10) {
                    setDefaultFolder();
                } else if (!settingText1.substring(0, 10).equals("/Download/")) {
                    settingText1 = "/Download/imageconverter/";
                    subFolder = "imageconverter";
                    finalOutputFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + subFolder + "/";
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("settings_text", settingText1);
                    editor.commit();
                    Toast.makeText(this, "Output folder must be /Download/<enter your sub folder name>/.", Toast.LENGTH_LONG).show();
                } else {
                    // Example: "/Download/pics/" gives subFolder "pics" and finalOutputFolder
                    // <Downloads>/pics/. Every remaining slash is removed, so "/Download/a/b/"
                    // becomes the single folder name "ab".
                    subFolder = settingText1.replace("/Download/", "");
                    subFolder = subFolder.replace("/", "");
                    finalOutputFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + subFolder + "/";
                }
            }
        }
    }

    /**
     * getPreference must run before the folder is created and listed, because it sets
     * finalOutputFolder, and setContentView must come before findViewById. The click listener is
     * attached before the first fill so taps work as soon as items appear.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_output_list);
        getPreference();

        isFolderExists(finalOutputFolder);
        mSdcardRootPath = finalOutputFolder;
        lvOutputFiles = findViewById(R.id.lvOutputFiles);
        lvOutputFiles.setOnItemClickListener(mItemClickListener);
        setListViewAdapter(mSdcardRootPath);

    }

    /**
     * Only the action bar Up button is handled here; it closes the activity instead of navigating
     * to a parent folder.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called once from onCreate. Later refreshes go through updateFileItems alone, which refills
     * mFileLists and notifies this adapter without building a new one.
     */
    private void setListViewAdapter(String filePath) {
        updateFileItems(filePath);
        // On the first call mAdapter is still null, so updateFileItems skips notify. The adapter
        // is then built on the filled list.
        mAdapter = new FileChooserAdapter(this, mFileLists);
        lvOutputFiles.setAdapter(mAdapter);
    }

    /**
     * Rebuilds the list for filePath: every non-empty entry of that folder, then, unless filePath
     * is the Download folder itself, the non-empty entries of Download whose names look like image
     * or document files. The result is sorted with ItemFileNameComparator, the adapter is notified
     * and the list scrolls to the top.
     */
    private void updateFileItems(String filePath) {
        mLastFilePath = filePath;
        if (mFileLists == null) {
            mFileLists = new ArrayList<FileInfo>();
        }
        if (!mFileLists.isEmpty()) {
            mFileLists.clear();
        }
        // listFiles returns null when the path is not a readable directory, for example a missing
        // folder; the list is then left empty.
        File[] files = folderScan(filePath);

        // 首先看有没有权限访问该路径
        if (files == null) {
            // mAdapter is null on the first call from setListViewAdapter, hence the check.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            return;
        }
        // No name filter applies in this pass, unlike the Download pass below, so subfolders and
        // files of any type are listed.
        for (int i = 0; i < files.length; i++) {
            if (files[i].length() == 0) // 空文件过滤掉
                continue;
            String fileAbsolutePath = files[i].getAbsolutePath();
            String fileName = files[i].getName();
            boolean isDirectory = files[i].isDirectory();
            // The comparator below sorts on the modification time.
            long lastModified = files[i].lastModified();
            FileInfo fileInfo = new FileInfo(fileAbsolutePath, fileName, isDirectory, lastModified);
            mFileLists.add(fileInfo);
        }



        // Also list image files found directly in the Download folder
        {
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();

            // Exact text comparison: a path such as "<Downloads>/" with a trailing slash does not
            // equal the Download path and still gets this extra pass.
            if (!filePath.equals(path)) {

                File[] files2 = folderScan(path);

                // If Download cannot be listed, this returns before the sort below. Entries
                // already added then stay in scan order.
                if (files2 == null) {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    return;
                }
                for (int i = 0; i < files2.length; i++) {
                    if (files2[i].length() == 0) // 空文件过滤掉
                        continue;

                    // The entry is skipped only when its lowercased name contains none of these
                    // substrings. indexOf matches anywhere in the name, so "a.jpg.txt" is kept,
                    // and since ".ps" is listed any name containing ".ps" passes. To accept
                    // another type, add one more indexOf clause.
                    if (files2[i].getName().toLowerCase().indexOf(".jpg") == -1 && files2[i].getName().toLowerCase().indexOf(".png") == -1
                            && files2[i].getName().toLowerCase().indexOf(".webp") == -1 && files2[i].getName().toLowerCase().indexOf(".svg") == -1
                            && files2[i].getName().toLowerCase().indexOf(".gif") == -1 && files2[i].getName().toLowerCase().indexOf(".zip") == -1
                            && files2[i].getName().toLowerCase().indexOf(".dds") == -1
                            && files2[i].getName().toLowerCase().indexOf(".heic") == -1 && files2[i].getName().toLowerCase().indexOf(".tiff") == -1
                            && files2[i].getName().toLowerCase().indexOf(".bmp") == -1 && files2[i].getName().toLowerCase().indexOf(".eps") == -1
                            && files2[i].getName().toLowerCase().indexOf(".avif") == -1 && files2[i].getName().toLowerCase().indexOf(".pcl") == -1
                            && files2[i].getName().toLowerCase().indexOf(".tga") == -1 && files2[i].getName().toLowerCase().indexOf(".jxr") == -1
                            && files2[i].getName().toLowerCase().indexOf(".ico") == -1 && files2[i].getName().toLowerCase().indexOf(".icns") == -1
                            && files2[i].getName().toLowerCase().indexOf(".pnm") == -1 && files2[i].getName().toLowerCase().indexOf(".apng") == -1
                            && files2[i].getName().toLowerCase().indexOf(".psd") == -1 && files2[i].getName().toLowerCase().indexOf(".ps") == -1
                            && files2[i].getName().toLowerCase().indexOf(".ps2") == -1 && files2[i].getName().toLowerCase().indexOf(".ps3") == -1
                            && files2[i].getName().toLowerCase().indexOf(".wdp") == -1 && files2[i].getName().toLowerCase().indexOf(".qoi") == -1
                            && files2[i].getName().toLowerCase().indexOf(".ppm") == -1 && files2[i].getName().toLowerCase().indexOf(".ptif") == -1
                            && files2[i].getName().toLowerCase().indexOf(".rad") == -1 && files2[i].getName().toLowerCase().indexOf(".pict") == -1
                            && files2[i].getName().toLowerCase().indexOf(".pam") == -1 && files2[i].getName().toLowerCase().indexOf(".pbm") == -1
                            && files2[i].getName().toLowerCase().indexOf(".pcx") == -1 && files2[i].getName().toLowerCase().indexOf(".pdb") == -1
                            && files2[i].getName().toLowerCase().indexOf(".pdf") == -1
                            && files2[i].getName().toLowerCase().indexOf(".pcd") == -1 && files2[i].getName().toLowerCase().indexOf(".pfm") == -1
                            && files2[i].getName().toLowerCase().indexOf(".pgm") == -1 && files2[i].getName().toLowerCase().indexOf(".palm") == -1
                            && files2[i].getName().toLowerCase().indexOf(".vicar") == -1 && files2[i].getName().toLowerCase().indexOf(".viff") == -1
                            && files2[i].getName().toLowerCase().indexOf(".wbmp") == -1 && files2[i].getName().toLowerCase().indexOf(".xbm") == -1
                            && files2[i].getName().toLowerCase().indexOf(".xpm") == -1 && files2[i].getName().toLowerCase().indexOf(".xwd") == -1
                            && files2[i].getName().toLowerCase().indexOf(".uyvy") == -1 && files2[i].getName().toLowerCase().indexOf(".uil") == -1
                            && files2[i].getName().toLowerCase().indexOf(".rfg") == -1 && files2[i].getName().toLowerCase().indexOf(".sgi") == -1
                            && files2[i].getName().toLowerCase().indexOf(".sun") == -1
                            && files2[i].getName().toLowerCase().indexOf(".aai") == -1 && files2[i].getName().toLowerCase().indexOf(".dcx") == -1
                            && files2[i].getName().toLowerCase().indexOf(".dib") == -1 && files2[i].getName().toLowerCase().indexOf(".dpx") == -1
                            && files2[i].getName().toLowerCase().indexOf(".epdf") == -1 && files2[i].getName().toLowerCase().indexOf(".epi") == -1
                            && files2[i].getName().toLowerCase().indexOf(".eps2") == -1 && files2[i].getName().toLowerCase().indexOf(".eps3") == -1
                            && files2[i].getName().toLowerCase().indexOf(".epsi") == -1 && files2[i].getName().toLowerCase().indexOf(".avs") == -1
                            && files2[i].getName().toLowerCase().indexOf(".cin") == -1 && files2[i].getName().toLowerCase().indexOf(".cmyk") == -1
                            && files2[i].getName().toLowerCase().indexOf(".cmyka") == -1 && files2[i].getName().toLowerCase().indexOf(".epsf") == -1
                            && files2[i].getName().toLowerCase().indexOf(".ept") == -1 && files2[i].getName().toLowerCase().indexOf(".exr") == -1
                            && files2[i].getName().toLowerCase().indexOf(".fax") == -1 && files2[i].getName().toLowerCase().indexOf(".j2c") == -1
                            && files2[i].getName().toLowerCase().indexOf(".j2k") == -1 && files2[i].getName().toLowerCase().indexOf(".jpeg") == -1
                            && files2[i].getName().toLowerCase().indexOf(".miff") == -1 && files2[i].getName().toLowerCase().indexOf(".mono") == -1
                            && files2[i].getName().toLowerCase().indexOf(".mng") == -1 && files2[i].getName().toLowerCase().indexOf(".mpc") == -1
                            && files2[i].getName().toLowerCase().indexOf(".mtv") == -1 && files2[i].getName().toLowerCase().indexOf(".otb") == -1
                            && files2[i].getName().toLowerCase().indexOf(".jpt") == -1 && files2[i].getName().toLowerCase().indexOf(".jp2") == -1
                            && files2[i].getName().toLowerCase().indexOf(".eits") == -1 && files2[i].getName().toLowerCase().indexOf(".fpx") == -1
                            && files2[i].getName().toLowerCase().indexOf(".gray") == -1 && files2[i].getName().toLowerCase().indexOf(".hdr") == -1
                            && files2[i].getName().toLowerCase().indexOf(".jng") == -1
                            && files2[i].getName().toLowerCase().indexOf(".jbig") == -1 && files2[i].getName().toLowerCase().indexOf(".info") == -1
                            && files2[i].getName().toLowerCase().indexOf(".hrz") == -1 && files2[i].getName().toLowerCase().indexOf(".p7") == -1

                    ) {
                        continue;
                    }

                    // Built the same way as in the first pass, so Download files are sorted and
                    // tapped like the folder's own entries.
                    String fileAbsolutePath2 = files2[i].getAbsolutePath();
                    String fileName2 = files2[i].getName();
                    boolean isDirectory2 = files2[i].isDirectory();
                    long lastModified2 = files2[i].lastModified();
                    FileInfo fileInfo2 = new FileInfo(fileAbsolutePath2, fileName2, isDirectory2, lastModified2);
                    mFileLists.add(fileInfo2);
                }
            }
        }
        // 照片文件按照修改日期倒排序
        Collections.sort(mFileLists, new ItemFileNameComparator());
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // Scrolls back to the first row, the top entry of the sort.
        lvOutputFiles.setSelection(0);
    }

    /**
     * Thin wrapper over listFiles; callers must handle a null result.
     */
    private File[] folderScan(String path) {
        File file = new File(path);
        File[] files = file.listFiles();
        return files;
    }

    /**
     * Directories are entered by refilling the same list in place; files open the action dialog.
     * Exceptions from showing the dialog are caught and ignored, so a failure there leaves the
     * list unchanged.
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            FileChooserAdapter adapter = ((FileChooserAdapter) parent.getAdapter());
            FileInfo fileInfo = adapter.getItem(position);
            if (fileInfo.isDirectory()) {
                updateFileItems(fileInfo.getFilePath());
            } else {
                try {
                    showFileActions(fileInfo.getFilePath());
                }catch (Exception e) {

                }
            }

        }
    };

    /**
     * From Android 7 the file is exposed as a content URI through FileProvider with the app's
     * authority, and the viewer gets temporary read permission; below that a file URI is sent, and
     * only when the path is a regular file. Any exception, such as no app able to view images or a
     * path outside the provider's configured roots, ends in a toast.
     */
    void openImage(String chosenFileName) {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(this, "com.brirofen.imageconverter.fileprovider", new File(chosenFileName));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(uri, "image/*" );
                startActivity(intent);
            } else {
                File file = new File(chosenFileName);
                if (file.isFile()) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "image/*");
                    startActivity(intent);
                }
            }

        }catch (Exception e) {
            Toast.makeText(this, "Failed to open file.", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Lists the folder named by settingText1, finds the chosen file's index and hands that file to
     * SingleMediaScanner, which opens the viewer once the scan completes. If no entry matches,
     * index 0 is used. An empty folder makes allFiles[0] throw and the catch falls back to
     * openImage; a null listing returns without opening anything.
     */
    void openAllImages(String chosenFileName) {
        try {

            File ff = new File(settingText1);
            if (isFolderExists(settingText1)) {
                allFiles = ff.listFiles();

                if (allFiles == null) {
                    return;
                }

                filePosition = 0;
                for (int i = 0; i < allFiles.length; i++) {
                    if (allFiles[i].getAbsolutePath().equals(chosenFileName)) {
                        filePosition = i;
                        break;
                    }
                }

                new SingleMediaScanner(OutputFileActivity.this, allFiles[filePosition]);
            }

        }catch (Exception e) {
            openImage(chosenFileName);
        }
    }

    /**
     * Sends the file through a chooser with ACTION_SEND. The URI is built the same way as in
     * openImage, and the read grant lets the receiving app open a content URI.
     */
    private void shareFile(String chosenFileName) {
        try {

            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, "com.brirofen.imageconverter.fileprovider", new File(chosenFileName));
            }else {
                uri = Uri.fromFile(new File(chosenFileName));
            }
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
            intent.putExtra(Intent.EXTRA_TEXT, "Check the image file attached.");
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Sharing"));
        }catch (Exception e){
            Toast.makeText(this, "Failed to share file.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Asks for confirmation first. On confirm, an existing file is deleted, the list is refilled
     * from the root folder and the media scanner is given the path; a path that no longer exists
     * does nothing and shows no toast. Cancel only dismisses the dialog.
     */
    void deleteFile2(final String chosenFileName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("删除文件");
        builder.setMessage("您确定要删除该文件吗？");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File file = new File(chosenFileName);
                if (file.exists()) {
                    if (file.delete()) {
                        updateFileItems(mSdcardRootPath);
                        // Scanning the path that was just removed lets the media store update its
                        // entry for the deleted file.
                        MediaScannerConnection.scanFile(OutputFileActivity.this, new String[]{chosenFileName},
                                null, null);
                        Toast toast = Toast.makeText(OutputFileActivity.this, "文件已被删除", Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Toast toast = Toast.makeText(OutputFileActivity.this, "删除文件失败", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Text after the last slash: "/a/b/c.png" gives "c.png". Empty input or a string without any
     * slash gives "".
     */
    public String getFileNameWithExt(String pathAndFileName) {

        if (TextUtils.isEmpty(pathAndFileName)) {
            return "";
        }
        String str = "";
        int start = pathAndFileName.lastIndexOf("/");
        if (start != -1) {
            str = pathAndFileName.substring(start + 1);
        }
        return str;
    }
    /**
     * Same as getFileNameWithExt, but falls back to "output" for empty input or a string without a
     * slash.
     */
    public String getFileNameWithExt2(String pathAndFileName) {

        if (TextUtils.isEmpty(pathAndFileName)) {
            return "output";
        }
        String str = "output";
        int start = pathAndFileName.lastIndexOf("/");
        if (start != -1) {
            str = pathAndFileName.substring(start + 1);
        }
        return str;
    }
    /**
     * Everything up to and including the last slash: "/a/b/c.png" gives "/a/b/"; a string without
     * a slash gives "".
     */
    public String getFilePathOnly(String pathAndFileName) {

        if (TextUtils.isEmpty(pathAndFileName)) {
            return "";
        }
        String str = "";
        int start = pathAndFileName.lastIndexOf("/");
        if (start != -1) {
            str = pathAndFileName.substring(0, start + 1);
        }
        return str;
    }

    /**
     * Shows an input dialog with the folder path as content and the current name prefilled; the
     * false argument makes the dialog refuse empty input. On submit the file is renamed within the
     * same folder and the list is refilled from the root folder. This is the rename that
     * showFileActions calls.
     */
    private void renameFile2(final String chosenFileName) {
        MaterialDialog mat =
                new MaterialDialog.Builder(this)
                        .title("重命名文件")
                        .content(getFilePathOnly(chosenFileName))
                        .positiveText("提交")
                        .input("", getFileNameWithExt(chosenFileName), false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {

                                if (charSequence != null) {
                                    String newName = charSequence.toString();
                                    if (newName != null) {
                                        if (!newName.equals("")) {

                                            File file = new File(chosenFileName);
                                            // Rebuilds the folder from all segments but the last.
                                            // For "/a/b/c.png" the split gives "", "a", "b",
                                            // "c.png", and the loop yields "//a/b" because the
                                            // empty first segment still adds a slash.
                                            String[] str = chosenFileName.split("/");
                                            String newFolderName = "";
                                            for (int i = 0; i < str.length - 1; i++) {
                                                newFolderName = newFolderName + "/" + str[i];
                                            }

                                            // A name with no dot gets ".jpg": "photo" becomes
                                            // "photo.jpg", while "photo.v2" is kept as typed.
                                            if (newName.toLowerCase().indexOf(".") == -1) {
                                                newName = newName + ".jpg";
                                            }

                                            // renameTo reports failure through its boolean result
                                            // rather than an exception, which the else branch
                                            // turns into a toast.
                                            if (file.renameTo(new File(newFolderName + "/" + newName))) {
                                                updateFileItems(mSdcardRootPath);
                                                Toast toast = Toast.makeText(OutputFileActivity.this, "文件已重命名", Toast.LENGTH_LONG);
                                                toast.show();
                                            } else {
                                                Toast toast = Toast.makeText(OutputFileActivity.this, "Failed to rename file.", Toast.LENGTH_LONG);
                                                toast.show();
                                            }
                                            return;
                                        }
                                    }

                                    // Reached only when the text is empty after the checks above;
                                    // a null charSequence shows nothing.
                                    Toast toast = Toast.makeText(OutputFileActivity.this, "File name can't be blank.", Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }).build();
        mat.show();

    }

    /**
     * Same rename steps as renameFile2, but with a plain EditText dialog and no prefilled name; an
     * empty entry is checked by hand and answered with a toast.
     */
    private void renameFile(final String chosenFileName) {

        final EditText edittext = new EditText(this);
        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);
        alert.setTitle("重命名文件").setView(edittext);
        alert.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newName = edittext.getText().toString();
                if (newName != null) {
                    if (!newName.equals("")) {

                        File file = new File(chosenFileName);
                        String[] str = chosenFileName.split("/");
                        String newFolderName = "";
                        for (int i = 0; i < str.length - 1; i++) {
                            newFolderName = newFolderName + "/" + str[i];
                        }

                        if (newName.indexOf(".") == -1) {
                            newName = newName + ".jpg";
                        }

                        if (file.renameTo(new File(newFolderName + "/" + newName))) {
                            updateFileItems(mSdcardRootPath);
                            Toast toast = Toast.makeText(OutputFileActivity.this, "文件已重命名", Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            Toast toast = Toast.makeText(OutputFileActivity.this, "Failed to rename file.", Toast.LENGTH_LONG);
                            toast.show();
                        }
                        return;
                    }
                }


                Toast toast = Toast.makeText(OutputFileActivity.this, "File name can't be blank.", Toast.LENGTH_LONG);
                toast.show();
            }
        }).show();
    }

    /**
     * The order of items fixes the which index: 0 opens, 1 deletes, 2 renames through renameFile2,
     * 3 shares. Reordering the array means reordering the branches too.
     */
    void showFileActions(final String chosenFileName) {
        String[] items = {"打开文件", "删除文件", "重命名文件", "分享文件"};
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("操作：");
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    openImage(chosenFileName);
                } else if (which == 1) {
                    deleteFile2(chosenFileName);
                } else if (which == 2) {
                    renameFile2(chosenFileName);
                } else if (which == 3) {
                    shareFile(chosenFileName);
                }

            }
        });
        builder.show();
    }

    /**
     * Builds a text key of timestamp, then -1- for directories or -0- for files, then the
     * lowercased name, and compares right against left for descending order. With times 500 and
     * 400 the 500 entry comes first; at equal times a directory precedes a file, and names then
     * run from z to a. Keys compare as text, so numeric order holds when both timestamps have the
     * same number of digits.
     */
    private class ItemFileNameComparator implements Comparator<FileInfo> {
        public int compare(FileInfo lhs, FileInfo rhs) {
            String lfilename = "";
            if (lhs.fileType == FileInfo.FileType.DIRECTORY) {
                lfilename = String.valueOf(lhs.fileDatetime) + "-1-" + lhs.fileName.toLowerCase();
            } else {
                lfilename = String.valueOf(lhs.fileDatetime) + "-0-" + lhs.fileName.toLowerCase();
            }
            String rfilename = "";
            if (rhs.fileType == FileInfo.FileType.DIRECTORY) {
                rfilename = String.valueOf(rhs.fileDatetime) + "-1-" + rhs.fileName.toLowerCase();
            } else {
                rfilename = String.valueOf(rhs.fileDatetime) + "-0-" + rhs.fileName.toLowerCase();
            }
            return rfilename.compareTo(lfilename);
        }
    }

    /**
     * Scans one file and opens it once indexed: the constructor connects, onMediaScannerConnected
     * starts the scan, and onScanCompleted views the returned URI. As an inner class it starts the
     * viewer through the enclosing OutputFileActivity. Each step swallows its exceptions, so a
     * failure simply opens nothing.
     */
    public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mMs;
        private File mFile;

        public SingleMediaScanner(Context context, File f) {
            try {
                mFile = f;
                mMs = new MediaScannerConnection(context, this);
                mMs.connect();
            }catch (Exception e) {

            }
        }

        public void onMediaScannerConnected() {
            try {
                mMs.scanFile(mFile.getAbsolutePath(), null);
            }catch (Exception e) {

            }
        }

        public void onScanCompleted(String path, Uri uri) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                // The scan has completed, so the connection is closed before the viewer is started.
                mMs.disconnect();
                startActivity(intent);
            }catch (Exception e) {

            }
        }}
}
