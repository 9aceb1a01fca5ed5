/*
 * Lets the user pick images, set a quality, a maximum file size, a maximum width and height and an
 * output format, then converts every selected image on a background task into an output folder
 * taken from shared preferences. The pickers report through onActivityResult, which fills
 * imagesUri with file paths below Android 11 and with content URI strings from Android 11 on.
 * startCompression checks the input fields, copies them into instance fields, resolves the folder
 * through getPreference and then starts asyncCompression for paths or asyncCompressionAfterQ for
 * content URIs. Both tasks read those fields from the worker thread and share progressDialog and
 * fileOpenAfterConversion with their onPostExecute, so every field has to be set before execute is
 * called. Each image takes the same steps: EXIF orientation, a bounds-only decode, a fitted canvas
 * size, a subsampled decode, an optional redraw and rotation, then encoding.
 */
package com.brirofen.imageconverter;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.heifwriter.AvifWriter;
import androidx.heifwriter.HeifWriter;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import me.nereo.multi_image_selector.MultiImageSelector;

/**
 * The task classes below are non-static inner classes and work on this fragment's own fields
 * rather than on copies, so a running task sees whatever the fields hold at the moment it reads
 * them.
 */
public class OfflineFragment extends Fragment {
    /**
     * Selected sources in conversion order: absolute file paths from the multi-image selector
     * below Android 11, content URI strings from the system pickers from Android 11 on.
     * addStringtoArrary appends and skips duplicates, while the selector and reorder results
     * replace the whole list. Its size becomes the progress divisor.
     */
    public ArrayList<String> imagesUri;
    /**
     * Created anew by each startCompression, advanced from doInBackground and cancelled in
     * onPostExecute.
     */
    public ProgressDialog progressDialog;
    /**
     * These request codes must stay distinct, because onActivityResult tells the selector, the
     * reorder screen, the system pickers and the folder tree apart only by these values.
     */
    private static final int REQUEST_IMAGE = 2;
    private static final int REQUEST_CHANGE_POSITION = 14;
    private static final int FILE_CHOOSER_AFTER_Q_REQUEST_CODE = 17;
    private static final int CHOOSER_FOLDER_ANDROID_Q_CODE = 18;
    /**
     * Mirrors imagesUri: handed to the selector as the preselected items and used for the count in
     * the label. It becomes null when a selector result arrives without its list extra, which is
     * why the clear button checks it.
     */
    ArrayList<String> mSelectPath;
    /**
     * Filled by openAllImages with the output folder listing, so the file to open can be found by
     * position.
     */
    private File[] allFiles;
    private String SCAN_PATH;

    /**
     * Per-image values rewritten in every loop pass of the tasks; after a run they describe only
     * the image handled last.
     */
    public String targetFile;
    public String targetFileEx;
    public String sourceFileEx;
    public String sourceFileNoEx;
    /**
     * Spinner position: 0 JPEG, 1 PNG, 2 WebP, 3 HEIC, 4 AVIF; any other position keeps a jpg, png
     * or webp source extension and otherwise writes JPEG.
     */
    Integer outputImageFormat = 0;
    /**
     * Quality as typed, 0 to 100; an empty field falls back to "92", and the string is parsed
     * again at every encode.
     */
    String outputImageQuality = "92";
    /**
     * Digits left after the unit letters and spaces are stripped; multiplied by 1024 before use as
     * a byte limit, and empty means no size limit. Example: "300kb" becomes "300", a limit of
     * 307200 bytes.
     */
    String outputMaxFileSize = "";
    /**
     * Empty means the conversion loop uses its default bound of 10000 pixels for that side; any
     * value, even a large one, forces a redraw.
     */
    String outputMaxImageSizeWidth = "";
    String outputMaxImageSizeHeight = "";
    /**
     * Output path of the first image, set in the first loop pass; startCompression resets it. When
     * the first image fails before its name is built, onPostExecute neither opens a file nor shows
     * the completion message, even if later images were written.
     */
    String fileOpenAfterConversion;
    String currentFile, currentFileName;
    private FrameLayout adContainerView;

    String path;
    String filename;
    String imagePath="";
    /**
     * Set to the list size just before a task starts and used as the progress divisor; the
     * empty-list check in startCompression keeps it above zero.
     */
    Integer currentFileNum = 1;
    Integer currentPageNum = 1;
    /**
     * Percentage passed to the dialog, computed as 100*i/currentFileNum in int arithmetic, so
     * three images give 0, 33 and 66.
     */
    Integer currentProgress = 0;
    int maxProgress = 100;
    private AdView mAdView;
    private AdView adView;
    /**
     * Copy of settingSwith2 taken when a conversion starts; onPostExecute reads it to decide
     * whether to open the first output.
     */
    Boolean parentSettingSwith2 = true;

    LayoutInflater publicInFlater;
    View view;

    private EditText qualityEditText, maxFileSizeEditText, maxWidthEditText, maxHeightEditText;
    private TextView sourceFilesTextView;
    private Button editListButton, convertButton, chooseFolderButton, clearButton;
    private Spinner formatSpinner;

    /**
     * Index in allFiles of the output to open; stays 0 when the wanted path is not in the listing.
     */
    private int filePosition = 0;
    public String themePref1="default";
    public String themePref2="default";
    /**
     * Filled by getPreference: settingText1 is the output folder text, settingList1 the naming
     * mode for createFileName, settingSwith whether an existing target is deleted and replaced,
     * settingSwith2 whether the first output is opened when done.
     */
    public String settingText1="";
    public String settingList1="";
    public String settingList2="";
    public Boolean settingSwith=true;
    public Boolean settingSwith2=true;
    /**
     * From Android 11 on, the single folder name under Downloads used as the MediaStore relative
     * path; getPreference removes every slash from it.
     */
    public String subFolder = "ImageConverter";
    /**
     * Absolute output folder. File names are appended to it with no separator added, so it must
     * end in a slash; below Android 11 it is the folder text as typed.
     */
    public String finalOutputFolder = "";


    /**
     * Stores the given text in the arguments bundle under "info"; arguments survive when the
     * system recreates the fragment through the empty constructor.
     */
    public static OfflineFragment newInstance(String info) {

        Bundle args = new Bundle();
        OfflineFragment fragment = new OfflineFragment();
        args.putString("info", info);
        fragment.setArguments(args);
        return fragment;
    }

    public OfflineFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the view each time it is created: inflates the layout without a parent, adds a banner
     * ad and wires the five buttons. imagesUri and mSelectPath are replaced by new empty lists
     * here, so a selection does not outlive its view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        publicInFlater = inflater;
        view = inflater.inflate(R.layout.fragment_convert, null);

        // The ad view is created in code and added to its container before loadBanner, which sizes
        // it from the screen width.
        adContainerView = view.findViewById(R.id.ad_view_container_offline);
        adView = new AdView(getActivity());
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainerView.addView(adView);
        loadBanner();

        Button chooseImagesButton = view.findViewById(R.id.button1);
        editListButton = view.findViewById(R.id.button2);
        convertButton = view.findViewById(R.id.button3);
        chooseFolderButton = view.findViewById(R.id.button4);
        clearButton = view.findViewById(R.id.button5);
        qualityEditText = view.findViewById(R.id.editText1);
        maxFileSizeEditText = view.findViewById(R.id.editText2);
        maxWidthEditText = view.findViewById(R.id.editText3);
        maxHeightEditText = view.findViewById(R.id.editText4);
        formatSpinner = view.findViewById(R.id.spinner1);
        sourceFilesTextView = view.findViewById(R.id.textView1);

        imagesUri = new ArrayList<String>();
        mSelectPath = new ArrayList<String>();


        chooseImagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three picker paths: Android 13 and newer use the system photo picker, Android 11
                // and 12 use ACTION_GET_CONTENT, and older versions use the in-app multi-image
                // selector behind a storage permission check. The first two report content URIs
                // under FILE_CHOOSER_AFTER_Q_REQUEST_CODE; the selector reports file paths under
                // REQUEST_IMAGE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // On Android 13 and newer: use the system Photo Picker
                        try {
                            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                            // Asks for as many images as the platform picker allows; the result
                            // carries one URI in getData or several in the ClipData, and
                            // onActivityResult handles both shapes.
                            intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MediaStore.getPickImagesMaxLimit());
                            intent.setType("image/*");
                            startActivityForResult(intent, FILE_CHOOSER_AFTER_Q_REQUEST_CODE);
                        } catch (Exception e) {
                            // When the photo picker cannot be started, the same ACTION_GET_CONTENT
                            // request used on Android 11 and 12 is tried before giving up with a
                            // toast.
                            try {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("image/*");
                                // The read grant and CATEGORY_OPENABLE ask for items that can be
                                // opened as streams, which the conversion task relies on, since it
                                // reads every image through openFileDescriptor.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                startActivityForResult(intent, FILE_CHOOSER_AFTER_Q_REQUEST_CODE);
                            } catch (ActivityNotFoundException e2) {
                                Toast.makeText(getActivity(), R.string.message_no_file_access_permissions, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        // On Android 11 and 12: use Storage Access Framework (SAF)
                        try {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            startActivityForResult(intent, FILE_CHOOSER_AFTER_Q_REQUEST_CODE);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getActivity(), R.string.message_no_file_access_permissions, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    try {
                        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        int permissionCheck2 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
                        // Both permissions are required. If the check itself throws, the selector
                        // opens anyway.
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(getActivity(), R.string.message_no_file_access_permissions, Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (Exception e) {
                    }
                    // Selector without a camera entry and with a limit of 9999 images; mSelectPath
                    // preselects the current choice, and the chosen paths come back as the
                    // "select_result" list under REQUEST_IMAGE.
                    MultiImageSelector selector = MultiImageSelector.create(getActivity());
                    selector.showCamera(false);
                    selector.count(9999);
                    selector.multi();
                    selector.origin(mSelectPath);
                    selector.start(OfflineFragment.this, REQUEST_IMAGE);
                }
            }
        });


        //Description: Edit the list of chosen images
        editListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list goes out under "mAppList" and comes back reordered under "mListView"
                // with REQUEST_CHANGE_POSITION; from Android 11 on a separate screen is used,
                // where the entries are content URI strings rather than paths.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    Intent intent = new Intent(getActivity(), ItemDragActivity.class);
                    intent.putStringArrayListExtra("mAppList", imagesUri);
                    startActivityForResult(intent, REQUEST_CHANGE_POSITION);
                } else {
                    Intent intent = new Intent(getActivity(), ItemDragActivityAfterQ.class);
                    intent.putStringArrayListExtra("mAppList", imagesUri);
                    startActivityForResult(intent, REQUEST_CHANGE_POSITION);
                }
            }
        });


        //Description: Clear selected images
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mSelectPath may be null after a selector result that lacked its list. Clearing
                // both lists means the next selector opens with nothing preselected, and the label
                // gets the same text onActivityResult uses for an empty selection.
                if (mSelectPath != null) {
                    mSelectPath.clear();
                }
                imagesUri.clear();
                editListButton.setEnabled(false);
                clearButton.setEnabled(false);
                sourceFilesTextView.setText("\u6e90\u6587\u4ef6\uff1a\u672a\u9009\u62e9\u6587\u4ef6");
            }
        });


        //Description: Choose a folder
        chooseFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Below Android 11 the output folder comes from a folder chooser dialog, behind
                // the same permission gate as the image selector.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

                    try {
                        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        int permissionCheck2 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(getActivity(), R.string.message_no_file_access_permissions, Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (Exception e) {
                    }

                    // The dialog is built on the host activity, so the host must be a MainActivity
                    // or the cast throws ClassCastException; a detached fragment returns here and
                    // no dialog appears.
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity == null) {
                        return;
                    }
                    new FolderChooserDialog.Builder(activity)
                            .chooseButton(R.string.md_choose_label)
                            .show(activity);
                } else {
                    // Let the user choose a folder through the document tree picker
                    Intent folderIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // From Android 11 on this button does not set the output folder: the tree
                    // result under CHOOSER_FOLDER_ANDROID_Q_CODE adds the image files found in the
                    // chosen folder to the selection.
                    folderIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivityForResult(folderIntent, CHOOSER_FOLDER_ANDROID_Q_CODE);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Failed to choose folder!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });


        //Description: Image compression
        convertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCompression();
            }
        });
        return view;
    }


    /**
     * Opens one output file in an external viewer. From Android 7 the file goes out as a content
     * URI from the app's FileProvider with a read grant, since handing a file URI to another app
     * fails there; older versions pass a file URI, and only for a regular file. Every failure,
     * such as no viewer app, is swallowed.
     */
    void openImage(String filename) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.brirofen.imageconverter.fileprovider", new File(filename));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(uri, "image/*");
                startActivity(intent);

            } else {
                File file = new File(filename);
                if (file.isFile()) {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "image/*");
                    startActivity(intent);
                }
            }
        } catch (Exception e) {

        }
    }


    /**
     * Opens an output through the media scanner: lists the output folder, finds the entry whose
     * absolute path equals the given one and scans it, and SingleMediaScanner2 starts the viewer
     * once the scan returns a content URI. An unmatched path falls back to the first entry;
     * isFolderExists creates a missing folder rather than failing. Any exception, such as from an
     * empty folder where index 0 does not exist, opens the path directly through openImage
     * instead.
     */
    void openAllImages(String selectedPosition) {
        try {
            File f = new File(path);
            if (isFolderExists(path)) {
                allFiles = f.listFiles();
                if (allFiles != null) {
                    filePosition = 0;
                    for (int i = 0; i < allFiles.length; i++) {
                        if (allFiles[i].getAbsolutePath().equals(selectedPosition)) {
                            filePosition = i;
                            break;
                        }
                    }
                    new SingleMediaScanner2(getActivity(), allFiles[filePosition]);
                    return;
                }
            }
        } catch (Exception e) {
            openImage(selectedPosition);
        }
    }


    /**
     * Connects to the media scanner on construction; the callbacks then run in order:
     * onMediaScannerConnected scans the file, and onScanCompleted receives its content URI,
     * disconnects and starts ACTION_VIEW on it. As a non-static inner class it starts the viewer
     * through the fragment. Each step swallows its own exceptions, so a failed step ends the chain
     * silently.
     */
    public class SingleMediaScanner2 implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mMs;
        private File mFile;

        public SingleMediaScanner2(Context context, File f) {
            try {
                mFile = f;
                mMs = new MediaScannerConnection(context, this);
                mMs.connect();
            } catch (Exception e) {
            }
        }

        @Override
        public void onMediaScannerConnected() {
            try {
                mMs.scanFile(mFile.getAbsolutePath(), null);
            } catch (Exception e) {
            }
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                mMs.disconnect();
                startActivity(intent);
            } catch (Exception e) {
            }
        }
    }


    //Target folder rules: Select folder (subFolder) > Select folder + File name
    public void setDefaultFolder() {
        // Resets the output folder to one named imageconverter: at the root of external storage
        // below Android 11, under the public Downloads folder from Android 11 on, where
        // settingText1 gets the "/Download/imageconverter/" form that getPreference later checks.
        // The text is saved under "settings_text" with commit, which writes synchronously.
        finalOutputFolder = Environment.getExternalStorageDirectory().toString() + "/imageconverter/";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            subFolder = "imageconverter";
            finalOutputFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + subFolder + "/";
            settingText1="/Download/" + subFolder + "/";

        } else {
            settingText1=Environment.getExternalStorageDirectory()+"/"+"imageconverter"+"/";
        }

        //Set sharedpreference
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("settings_text", settingText1);
        editor.commit();
    }


    /**
     * Reads the settings into the mirror fields and derives finalOutputFolder and, from Android 11
     * on, subFolder. Empty folder text resets to the default through setDefaultFolder; below
     * Android 11 the text is used as the absolute folder as it stands.
     */
    public void getPreference() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        themePref1 = pref.getString("themePref", "default");
        settingText1 = pref.getString("settings_text", "").trim();
        settingList1 = pref.getString("settings_list", "0");
        settingSwith = pref.getBoolean("settings_switch", true);
        // Defaults to false when never saved, unlike the field's initial true.
        settingSwith2 = pref.getBoolean("settings_switch2", false);

        //Target folder rules: Select folder (subFolder) > Select folder + File name
        if (settingText1 != null && !"".equals(settingText1)) {
            finalOutputFolder = settingText1;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                // From Android 11 on the text must start with "/Download/". Text shorter than
                // those ten characters resets to the default; longer text with another prefix,
                // such as "/sdcard/pics/", is replaced by "/Download/imageconverter/", saved and
                // reported with a toast.
                if (settingText1.length() < 10) {
                    setDefaultFolder();
                    return;
                } else if (!settingText1.substring(0, 10).equals("/Download/")) {
                    settingText1 = "/Download/imageconverter/";
                    subFolder = "imageconverter";
                    finalOutputFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + subFolder + "/";
                    //Set sharedpreference
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("settings_text", settingText1);
                    editor.commit();

                    Toast.makeText(getActivity(), "Output folder must be /Download/<enter your sub folder name>/.", Toast.LENGTH_LONG).show();
                    return;

                } else {
                    //All characters after /Download/ form the sub folder name
                    subFolder = settingText1.replace("/Download/", "");
                    // Removing every slash collapses nested folders into one name:
                    // "/Download/a/b/" gives "a/b/" and then "ab", so output goes to
                    // Downloads/ab/. "/Download/" alone leaves an empty name, and the MediaStore
                    // rows then go straight into Downloads.
                    subFolder = subFolder.replace("/", "");
                    finalOutputFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + subFolder + "/";
                }
            }

            return;
        } else {
            setDefaultFolder();
        }
    }


    /**
     * Checks the inputs in order and stops at the first failure with a toast, before any dialog is
     * shown. Empty fields pass every check, because isNumeric accepts empty text and the quality
     * pattern has an empty alternative.
     */
    void startCompression() {
        if (imagesUri.size() == 0) {
            Toast.makeText(getActivity(), "No file chosen.", Toast.LENGTH_LONG).show();
            return;
        }

        String outputImageQualityTemp = qualityEditText.getText().toString().trim();
        if (!isNumeric(outputImageQualityTemp, " ")) {
            Toast.makeText(getActivity(), "Image quality must be number.", Toast.LENGTH_LONG).show();
            return;
        }
        // The pattern allows empty text, one or two digits, or 100, each after any leading zeros:
        // "0075" and "100" pass, "101" and "1000" fail.
        if (!outputImageQualityTemp.matches("|0*([0-9]{1,2}|100)")) {
            Toast.makeText(getActivity(), "Image quality must be 0 to 100.", Toast.LENGTH_LONG).show();
            return;
        }

        String outputMaxImageSizeWidthTemp = maxWidthEditText.getText().toString().trim();
        String outputMaxImageSizeHeightTemp = maxHeightEditText.getText().toString().trim();
        if (!isNumeric(outputMaxImageSizeWidthTemp, " ") || !isNumeric(outputMaxImageSizeHeightTemp, " ")) {
            Toast.makeText(getActivity(), "Image width or height must be number.", Toast.LENGTH_LONG).show();
            return;
        }
        // The units are stripped as below, and what is left must be a whole number of KiB.
        if (!isNumeric(maxFileSizeEditText.getText().toString().trim().replace("k", "").replace("m", "").replace("b", ""), " ")) {
            Toast.makeText(getActivity(), "Max file size must be number.", Toast.LENGTH_LONG).show();
            return;
        }

        // Spinner positions 3 and 4 are HEIC and AVIF, whose writers need Android 9 and Android
        // 14.
        if (formatSpinner.getSelectedItemPosition() == 3 && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Toast.makeText(getActivity(), "HEIC can only be converted on Android 9 or newer.", Toast.LENGTH_LONG).show();
            return;
        }
        if (formatSpinner.getSelectedItemPosition() == 4 && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Toast.makeText(getActivity(), "AVIF can only be converted on Android 14 or newer.", Toast.LENGTH_LONG).show();
            return;
        }

        // Progress runs from 0 to 100 as a percentage of images started, whatever the image count.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgress(0);
        progressDialog.setTitle("Converting...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        maxProgress = 100;
        progressDialog.setMax(maxProgress);
        progressDialog.show();

        // Read by the tasks as the divisor for progress; never zero here, since an empty list
        // returned earlier.
        currentFileNum = imagesUri.size();

        //Convert to target file
        outputImageFormat = formatSpinner.getSelectedItemPosition();

        //Compression quality
        outputImageQuality = qualityEditText.getText().toString().trim();
        if (outputImageQuality == null || "".equals(outputImageQuality)) {
            outputImageQuality = "92";
        }
        //Maximum file size after compression
        outputMaxFileSize = maxFileSizeEditText.getText().toString().trim();
        outputMaxFileSize = outputMaxFileSize.replace("k", "");
        outputMaxFileSize = outputMaxFileSize.replace("m", "");
        outputMaxFileSize = outputMaxFileSize.replace("b", "");
        // Spaces are dropped last, so "300 kb" also ends as "300".
        outputMaxFileSize = outputMaxFileSize.replace(" ", "");
        outputMaxImageSizeWidth = maxWidthEditText.getText().toString().trim();
        outputMaxImageSizeHeight = maxHeightEditText.getText().toString().trim();


        //Get folder to save files
        getPreference();

        // getPreference has to run first, since it sets finalOutputFolder. isFolderExists creates
        // only the last level of a missing folder and its result is ignored; from Android 11 on,
        // this path only builds names for the scan and the onPostExecute check, while the bytes go
        // through MediaStore.
        isFolderExists(finalOutputFolder);
        path = finalOutputFolder;
        parentSettingSwith2 = settingSwith2;
        fileOpenAfterConversion = "";

        //Execute asynchronous file compression
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Below Android 11 the entries are file paths, read and written directly; the version
            // test matches the one the picker used, so the list holds the kind of entry each task
            // expects.
            new OfflineFragment.asyncCompression().execute();
        } else {
            new OfflineFragment.asyncCompressionAfterQ().execute();
        }
    }


    /**
     * Converts file-path entries on the worker thread and writes the results as files under path,
     * reading the settings copied by startCompression and writing the per-image fields of the
     * fragment.
     */
    public class asyncCompression extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            try {
                for (int i = 0; i < imagesUri.size(); i++) {
                    // Percentage of images started, in integer division; the dialog is cancelled
                    // before it shows 100.
                    currentProgress = Math.round(100*i/currentFileNum);
                    progressDialog.setProgress(currentProgress);

                    try {
                        imagePath = imagesUri.get(i);
                        // Missing files, and entries whose check throws, are skipped with no
                        // output and no message.
                        if (!isFileExists(imagePath)) {
                            continue;
                        }
                    } catch (Exception e) {
                        continue;
                    }

                    // A failure while converting one image moves on to the next one
                    try {
                        Boolean isImageOutOfMemoryError = false;
                        Boolean needRotate = false;
                        // Set when the image has to be redrawn (rotation or size limit)
                        Boolean needRedraw = false;

                        Matrix matrix = null;
                        // Only 90, 180 and 270 degree EXIF orientations set a rotation; mirrored
                        // or undefined orientations leave an identity matrix, and an unreadable
                        // header leaves matrix null. needRotate marks only 90 and 270, the turns
                        // that swap width and height for the size fit.
                        try {
                            //Read image rotation information
                            int orientation = new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                            matrix = new Matrix();
                            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                matrix.postRotate(90);
                                needRotate = true;
                                needRedraw = true;
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                matrix.postRotate(180);
                                needRedraw = true;
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                matrix.postRotate(270);
                                needRotate = true;
                                needRedraw = true;
                            }
                        } catch (IOException e) {
                        }

                        // With inJustDecodeBounds the decode returns no pixels, only outWidth and
                        // outHeight, so the source size is known before any pixel memory is spent;
                        // bitmap stays null until reassigned below.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
                        Bitmap bitmap2 = null;

                        //Need to scale the original image, otherwise there may be memory overflow
                        int canvasWidth = options.outWidth;
                        int canvasHeight = options.outHeight;
                        // Halves both sides until neither exceeds 200000, which keeps the width
                        // times 10000 product below within int range (200000 times 10000 is
                        // 2,000,000,000). Example: 400002 wide becomes 200001 and then 100000.
                        while (canvasWidth > 200000 || canvasHeight > 200000) {
                            canvasWidth = canvasWidth / 2;
                            canvasHeight = canvasHeight / 2;
                        }

                        //Compressed size
                        float finalOutputMaxImageSizeWidth = 10000;
                        // Without a limit each side may reach 10000 pixels; typing either limit
                        // forces a redraw even when the image already fits.
                        float finalOutputMaxImageSizeHeight = 10000;
                        if (outputMaxImageSizeWidth != null && !"".equals(outputMaxImageSizeWidth)) {
                            finalOutputMaxImageSizeWidth = Float.parseFloat(outputMaxImageSizeWidth);
                            needRedraw = true;
                        }
                        if (outputMaxImageSizeHeight != null && !"".equals(outputMaxImageSizeHeight)) {
                            finalOutputMaxImageSizeHeight = Float.parseFloat(outputMaxImageSizeHeight);
                            needRedraw = true;
                        }

                        // Get image ratio x10000
                        float OriginalRatio = canvasWidth * 10000 / canvasHeight;
                        // Ratios are width over height times 10000. OriginalRatio is computed in
                        // int arithmetic before widening, so 4000x3000 gives 13333 rather than
                        // 13333.33; finalRatio is float, so a 1920x1080 limit gives about
                        // 17777.78.
                        float finalRatio = finalOutputMaxImageSizeWidth * 10000 / finalOutputMaxImageSizeHeight;
                        // The canvas stays in the source orientation but is fitted as if already
                        // turned, so canvasHeight is compared with the width limit and canvasWidth
                        // with the height limit. Example: a 4000x3000 source turned 90 degrees,
                        // limit 1920x1080: OriginalRatio2 is 7500, below finalRatio, so
                        // canvasWidth becomes 1080 and canvasHeight 810, and after rotation the
                        // output is 810x1080.
                        if (needRotate) {
                            // Get image ratio x10000 (rotation results)
                            float OriginalRatio2 = canvasHeight * 10000 / canvasWidth;
                            if (canvasHeight >= finalOutputMaxImageSizeWidth && canvasWidth >= finalOutputMaxImageSizeHeight) {
                                if (OriginalRatio2 >= finalRatio) {
                                    //Scale according to maximum width x10000
                                    canvasHeight = (int) finalOutputMaxImageSizeWidth;
                                    canvasWidth = (int) (canvasHeight * 10000 / OriginalRatio2);
                                } else {
                                    //Scale according to maximum height x10000
                                    canvasWidth = (int) finalOutputMaxImageSizeHeight;
                                    canvasHeight = (int) (OriginalRatio2 * canvasWidth / 10000);
                                }
                            } else if (canvasHeight >= finalOutputMaxImageSizeWidth) {
                                //Scale according to maximum width x10000
                                canvasHeight = (int) finalOutputMaxImageSizeWidth;
                                canvasWidth = (int) (canvasHeight * 10000 / OriginalRatio2);
                            } else if (canvasWidth >= finalOutputMaxImageSizeHeight) {
                                //Scale according to maximum height x10000
                                canvasWidth = (int) finalOutputMaxImageSizeHeight;
                                canvasHeight = (int) (canvasWidth * OriginalRatio2 / 10000);
                            }
                        } else {
                            // When both sides reach their limits, the ratios decide which limit
                            // binds; when one side reaches, that side is set and the other scaled;
                            // when none reaches, the source size stays. Example: 4000x3000 with
                            // 1920x1080: 13333 is below 17777.78, so height becomes 1080 and width
                            // (int)(1080 times 13333 / 10000) = 1439. A 3000x1000 source with only
                            // a width of 1920 gives 1920x640.
                            if (canvasWidth >= finalOutputMaxImageSizeWidth && canvasHeight >= finalOutputMaxImageSizeHeight) {
                                if (OriginalRatio >= finalRatio) {
                                    //Scale according to maximum width x10000
                                    canvasWidth = (int) finalOutputMaxImageSizeWidth;
                                    canvasHeight = (int) (canvasWidth * 10000 / OriginalRatio);
                                } else {
                                    //Scale according to maximum height x10000
                                    canvasHeight = (int) finalOutputMaxImageSizeHeight;
                                    canvasWidth = (int) (canvasHeight * OriginalRatio / 10000);
                                }
                            } else if (canvasWidth >= finalOutputMaxImageSizeWidth) {
                                //Scale according to maximum width x10000
                                canvasWidth = (int) finalOutputMaxImageSizeWidth;
                                canvasHeight = (int) (canvasWidth * 10000 / OriginalRatio);
                            } else if (canvasHeight >= finalOutputMaxImageSizeHeight) {
                                //Scale according to maximum height x10000
                                canvasHeight = (int) finalOutputMaxImageSizeHeight;
                                canvasWidth = (int) (canvasHeight * OriginalRatio / 10000);
                            }
                        }

                        // inSampleSize comes from the bounds decode and the fitted canvas;
                        // clearing inJustDecodeBounds makes the decodes below return pixels, and
                        // inTempStorage gives the decoder a 16 KiB scratch buffer.
                        options.inSampleSize = calculateInSampleSize(options, canvasWidth, canvasHeight);
                        options.inJustDecodeBounds = false;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        options.inTempStorage = new byte[16 * 1024];

                        try {
                            // If the full-size canvas cannot be allocated, the image falls back to
                            // the subsampled decode with no exact resize and no rotation.
                            if (needRedraw) {
                                // bitmap2 holds the subsampled source, and bitmap becomes a blank
                                // ARGB_8888 canvas of the exact fitted size that bitmap2 is drawn
                                // onto.
                                bitmap2 = BitmapFactory.decodeFile(imagePath, options);
                                try {
                                    bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                                } catch (OutOfMemoryError e) {
                                    isImageOutOfMemoryError = true;
                                    bitmap = BitmapFactory.decodeFile(imagePath, options);
                                }

                                if (!isImageOutOfMemoryError) {
                                    // After a real decode, outWidth and outHeight hold the
                                    // decoded, subsampled size, so these ratios map bitmap2 onto
                                    // the canvas whatever sample size the decoder settled on.
                                    float ratioX = canvasWidth / ((float) options.outWidth);
                                    float ratioY = canvasHeight / ((float) options.outHeight);
                                    float middleX = canvasWidth / 2.0f;
                                    float middleY = canvasHeight / 2.0f;

                                    Matrix scaleMatrix = new Matrix();
                                    scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);


                                    Canvas canvas = new Canvas(bitmap);
                                    canvas.setMatrix(scaleMatrix);

                                    // The source is drawn centred on the canvas centre and the
                                    // matrix scales about that centre, so its edges land on the
                                    // canvas edges. Example: a 2000 pixel wide bitmap2 on a 1439
                                    // wide canvas starts at 719.5 - 1000 = -280.5; scaled by
                                    // 0.7195 about 719.5 it spans 0 to 1439.
                                    canvas.drawBitmap(bitmap2, middleX - bitmap2.getWidth() / 2, middleY - bitmap2.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

                                    try {
                                        // Applies the EXIF rotation to the drawn canvas; if that
                                        // runs out of memory, the unrotated canvas is kept and
                                        // written.
                                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                    } catch (OutOfMemoryError ex) {
                                    }
                                }

                            } else {
                                // Without a redraw the subsampled decode is used as it is; a
                                // source within 10000 pixels on both sides gives a canvas equal to
                                // its own size, so the sample size is 1 and it decodes at full
                                // size.
                                bitmap = BitmapFactory.decodeFile(imagePath, options);
                            }
                        } catch (OutOfMemoryError e) {
                            // Running out of memory while decoding skips the image with no output.
                            continue;
                        }


                        // getFileName already cuts at the last dot: "/x/a.b.jpg" gives "a.b".
                        sourceFileNoEx = getFileName(imagesUri.get(i));
                        sourceFileEx = getExtensionName(imagesUri.get(i)).toLowerCase();
                        // Output format (0jpg  1png  2webp  3heic  4avif)
                        if (outputImageFormat == 0) {
                            targetFileEx = "jpg";
                        } else if (outputImageFormat == 1) {
                            targetFileEx = "png";
                        } else if (outputImageFormat == 2) {
                            targetFileEx = "webp";
                        } else if (outputImageFormat == 3) {
                            targetFileEx = "heic";
                        } else if (outputImageFormat == 4) {
                            targetFileEx = "avif";
                        } else if (sourceFileEx != null && (sourceFileEx.equals("jpg") || sourceFileEx.equals("png") || sourceFileEx.equals("webp"))) {
                            targetFileEx = sourceFileEx;
                        } else {
                            targetFileEx = "jpg";
                        }
                        // createFileName applies the naming mode from settingList1; the result is
                        // joined to path with no separator.
                        currentFileName = createFileName(sourceFileNoEx) + "." + targetFileEx;
                        //Current Complete file path
                        currentFile = path + currentFileName;
                        if (i == 0) {
                            fileOpenAfterConversion = currentFile;
                        }
                        // When settingSwith is off, an existing target ends the whole task, not
                        // just this image: images after it are not converted and onPostExecute
                        // still runs. When on, the old file is deleted before writing.
                        if (isFileExists(currentFile)) {
                            if (!settingSwith) {
                                return null;
                            } else {
                                deleteFile(currentFile);
                            }
                        }


                        // HEIC and AVIF outputs are capped at 3840 pixels on the longer side, and
                        // the maximum file size does not apply to them. Example: 6000x4000 gives a
                        // scale of min(0.64, 0.96) = 0.64 and an output of 3840x2560.
                        if (targetFileEx.equals("heic") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            int bitmapWidth = bitmap.getWidth();
                            int bitmapHeight = bitmap.getHeight();
                            if (bitmapWidth > 3840 || bitmapHeight > 3840) {
                                float widthScale = 3840f / bitmapWidth;
                                float heightScale = 3840f / bitmapHeight;
                                float scaleFactor = Math.min(widthScale, heightScale);
                                Matrix matrix2 = new Matrix();
                                matrix2.postScale(scaleFactor, scaleFactor);
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix2, true);
                            }

                            // Rotation is 0 because the pixels were already turned. The calls go
                            // in order start, addBitmap, stop, close; stop(0) waits with no time
                            // limit for the encoder to finish.
                            HeifWriter heicWriter = new HeifWriter.Builder(currentFile, bitmap.getWidth(), bitmap.getHeight(), HeifWriter.INPUT_MODE_BITMAP)
                                    .setQuality(Integer.parseInt(outputImageQuality))
                                    .setRotation(0)
                                    .build();
                            heicWriter.start();
                            heicWriter.addBitmap(bitmap);
                            heicWriter.stop(0);
                            heicWriter.close();


                        } else if (targetFileEx.equals("avif") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            int bitmapWidth = bitmap.getWidth();
                            int bitmapHeight = bitmap.getHeight();
                            if (bitmapWidth > 3840 || bitmapHeight > 3840) {
                                float widthScale = 3840f / bitmapWidth;
                                float heightScale = 3840f / bitmapHeight;
                                float scaleFactor = Math.min(widthScale, heightScale);
                                Matrix matrix2 = new Matrix();
                                matrix2.postScale(scaleFactor, scaleFactor);
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix2, true);
                            }

                            // Same size cap, call order and settings as the HEIC writer, using
                            // AvifWriter from the same library.
                            AvifWriter avifWriter = new AvifWriter.Builder(currentFile, bitmap.getWidth(), bitmap.getHeight(), AvifWriter.INPUT_MODE_BITMAP)
                                    .setQuality(Integer.parseInt(outputImageQuality))
                                    .setRotation(0)
                                    .build();

                            avifWriter.start();
                            avifWriter.addBitmap(bitmap);
                            avifWriter.stop(0);
                            avifWriter.close();


                        } else {
                            //Compress Bitmap to files size
                            if (outputMaxFileSize != null && !"".equals(outputMaxFileSize)) {
                                // Lower the quality step by step until the output fits the maximum file size
                                int outputImageQualityTemp = Integer.parseInt(outputImageQuality);
                                int outputMaxFileSizeTemp = Integer.parseInt(outputMaxFileSize) * 1024;
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                if (targetFileEx.equals("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, outputImageQualityTemp, stream);
                                } else if (targetFileEx.equals("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, outputImageQualityTemp, stream);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, outputImageQualityTemp, stream);
                                }

                                // Each pass lowers quality by 5 and re-encodes until the bytes
                                // fit; quality stops at 5, and the last encode is written even if
                                // still too large. Example from 92: 87, 82 and so on down to 7,
                                // then 5. PNG leaves after a single re-encode.
                                while (stream.toByteArray().length > outputMaxFileSizeTemp) {
                                    stream.reset();
                                    outputImageQualityTemp = outputImageQualityTemp - 5;
                                    if (outputImageQualityTemp <= 5) {
                                        outputImageQualityTemp = 5;
                                    }
                                    if (targetFileEx.equals("png")) {
                                        // PNG is lossless, quality has no effect: write it whole
                                        bitmap.compress(Bitmap.CompressFormat.PNG, outputImageQualityTemp, stream);
                                        break;
                                    } else if (targetFileEx.equals("webp")) {
                                        bitmap.compress(Bitmap.CompressFormat.WEBP, outputImageQualityTemp, stream);
                                    } else {
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, outputImageQualityTemp, stream);
                                    }
                                    if (outputImageQualityTemp == 5) {
                                        break;
                                    }
                                }

                                // The chosen bytes are written in one call, then both bitmaps are
                                // recycled.
                                File targetFile = new File(currentFile);
                                FileOutputStream targetOutputStream = new FileOutputStream(targetFile);
                                targetOutputStream.write(stream.toByteArray());

                                targetOutputStream.flush();
                                targetOutputStream.close();
                                stream.flush();
                                stream.close();
                                if (bitmap2 != null) {
                                    bitmap2.recycle();
                                }
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }

                            } else {
                                // Encodes straight into the file; the finally closes the stream
                                // even when compress throws. PNG ignores the quality value.
                                File targetFile = new File(currentFile);
                                FileOutputStream targetOutputStream = new FileOutputStream(targetFile);
                                try {
                                    if (targetFileEx.equals("png")) {
                                        bitmap.compress(Bitmap.CompressFormat.PNG, Integer.parseInt(outputImageQuality), targetOutputStream);
                                    } else if (targetFileEx.equals("webp")) {
                                        bitmap.compress(Bitmap.CompressFormat.WEBP, Integer.parseInt(outputImageQuality), targetOutputStream);
                                    } else {
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(outputImageQuality), targetOutputStream);
                                    }
                                    targetOutputStream.flush();
                                } finally {
                                    targetOutputStream.close();
                                }
                                if (bitmap2 != null) {
                                    bitmap2.recycle();
                                }
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }
                            }
                        }
                        // Registers the new file with the media scanner so it appears in media
                        // collections; no completion callback is used.
                        MediaScannerConnection.scanFile(getActivity(), new String[]{currentFile}, null, null);
                    } catch (Exception e) {
                    }
                }

            } catch (Exception e) {
                return null;
            }
            return null;
        }

        /**
         * Runs on the main thread after the loop, whether it finished or stopped early. It cancels
         * the dialog and, only when the first output exists, opens it if parentSettingSwith2 is
         * set and shows a completion toast with its path.
         */
        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            try {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                if (isFileExists(fileOpenAfterConversion)) {
                    if (parentSettingSwith2) {
                        openAllImages(fileOpenAfterConversion);
                    }
                    Toast.makeText(getActivity(), "\u8f6c\u6362\u5b8c\u6210\uff01\u6587\u4ef6\u4fdd\u5b58\u5230\"" + fileOpenAfterConversion + "\".", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Same pipeline for content URI entries: every read opens a new descriptor from the
     * ContentResolver and closes it after use, and every output is written through a target URI.
     * There is no existence check; an entry that cannot be opened fails the bounds step below and
     * is skipped.
     */
    public class asyncCompressionAfterQ extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            try {
                for (int i = 0; i < imagesUri.size(); i++) {
                    currentProgress = Math.round(100*i/currentFileNum);
                    progressDialog.setProgress(currentProgress);

                    // A failure while converting one image moves on to the next one
                    try {
                        Boolean isImageOutOfMemoryError = false;
                        Boolean needRotate = false;
                        // Set when the image has to be redrawn (rotation or size limit)
                        Boolean needRedraw = false;

                        Matrix matrix = null;
                        // A URI that cannot be opened throws FileNotFoundException, an
                        // IOException, so the image goes on with no rotation and is then skipped
                        // by the bounds step.
                        try {
                            //Read image rotation information
                            ParcelFileDescriptor parcelFileDescriptor2 = getActivity().getContentResolver().openFileDescriptor(Uri.parse(imagesUri.get(i)), "r");
                            FileDescriptor fileDescriptor2 = parcelFileDescriptor2.getFileDescriptor();
                            ExifInterface exifInterface = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                exifInterface = new ExifInterface(fileDescriptor2);
                            } else {
                                exifInterface = new ExifInterface(imagePath);
                            }
                            // The descriptor can be closed right after the ExifInterface is built,
                            // since the constructor has read the metadata by then.
                            parcelFileDescriptor2.close();

                            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                            matrix = new Matrix();
                            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                matrix.postRotate(90);
                                needRotate = true;
                                needRedraw = true;
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                matrix.postRotate(180);
                                needRedraw = true;
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                matrix.postRotate(270);
                                needRotate = true;
                                needRedraw = true;
                            }
                        } catch (IOException e) {
                        }

                        BitmapFactory.Options options;
                        Bitmap bitmap;
                        try {
                            options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;

                            // Bounds-only decode through its own descriptor; any failure here,
                            // including a URI the provider no longer serves, skips the image.
                            ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(Uri.parse(imagesUri.get(i)), "r");
                            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                            parcelFileDescriptor.close();
                        } catch (Exception e) {
                            continue;
                        }
                        Bitmap bitmap2 = null;
                        //Need to scale the original image, otherwise there may be memory overflow
                        int canvasWidth = options.outWidth;
                        int canvasHeight = options.outHeight;
                        while (canvasWidth > 200000 || canvasHeight > 200000) {
                            canvasWidth = canvasWidth / 2;
                            canvasHeight = canvasHeight / 2;
                        }

                        //Compressed size
                        float finalOutputMaxImageSizeWidth = 10000;
                        float finalOutputMaxImageSizeHeight = 10000;
                        if (outputMaxImageSizeWidth != null && !"".equals(outputMaxImageSizeWidth)) {
                            finalOutputMaxImageSizeWidth = Float.parseFloat(outputMaxImageSizeWidth);
                            needRedraw = true;
                        }
                        if (outputMaxImageSizeHeight != null && !"".equals(outputMaxImageSizeHeight)) {
                            finalOutputMaxImageSizeHeight = Float.parseFloat(outputMaxImageSizeHeight);
                            needRedraw = true;
                        }

                        // Get image ratio x10000
                        float OriginalRatio = canvasWidth * 10000 / canvasHeight;
                        float finalRatio = finalOutputMaxImageSizeWidth * 10000 / finalOutputMaxImageSizeHeight;
                        if (needRotate) {
                            // Get image ratio x10000 (rotation results)
                            float OriginalRatio2 = canvasHeight * 10000 / canvasWidth;
                            if (canvasHeight >= finalOutputMaxImageSizeWidth && canvasWidth >= finalOutputMaxImageSizeHeight) {
                                if (OriginalRatio2 >= finalRatio) {
                                    //Scale according to maximum width x10000
                                    canvasHeight = (int) finalOutputMaxImageSizeWidth;
                                    canvasWidth = (int) (canvasHeight * 10000 / OriginalRatio2);
                                } else {
                                    //Scale according to maximum height x10000
                                    canvasWidth = (int) finalOutputMaxImageSizeHeight;
                                    canvasHeight = (int) (OriginalRatio2 * canvasWidth / 10000);
                                }
                            } else if (canvasHeight >= finalOutputMaxImageSizeWidth) {
                                //Scale according to maximum width x10000
                                canvasHeight = (int) finalOutputMaxImageSizeWidth;
                                canvasWidth = (int) (canvasHeight * 10000 / OriginalRatio2);
                            } else if (canvasWidth >= finalOutputMaxImageSizeHeight) {
                                //Scale according to maximum height x10000
                                canvasWidth = (int) finalOutputMaxImageSizeHeight;
                                canvasHeight = (int) (canvasWidth * OriginalRatio2 / 10000);
                            }
                        } else {
                            if (canvasWidth >= finalOutputMaxImageSizeWidth && canvasHeight >= finalOutputMaxImageSizeHeight) {
                                if (OriginalRatio >= finalRatio) {
                                    //Scale according to maximum width x10000
                                    canvasWidth = (int) finalOutputMaxImageSizeWidth;
                                    canvasHeight = (int) (canvasWidth * 10000 / OriginalRatio);
                                } else {
                                    //Scale according to maximum height x10000
                                    canvasHeight = (int) finalOutputMaxImageSizeHeight;
                                    canvasWidth = (int) (canvasHeight * OriginalRatio / 10000);
                                }
                            } else if (canvasWidth >= finalOutputMaxImageSizeWidth) {
                                //Scale according to maximum width x10000
                                canvasWidth = (int) finalOutputMaxImageSizeWidth;
                                canvasHeight = (int) (canvasWidth * 10000 / OriginalRatio);
                            } else if (canvasHeight >= finalOutputMaxImageSizeHeight) {
                                //Scale according to maximum height x10000
                                canvasHeight = (int) finalOutputMaxImageSizeHeight;
                                canvasWidth = (int) (canvasHeight * OriginalRatio / 10000);
                            }
                        }

                        // Sample size and decode options follow the same rules as the path-based
                        // task.
                        options.inSampleSize = calculateInSampleSize(options, canvasWidth, canvasHeight);
                        options.inJustDecodeBounds = false;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        options.inTempStorage = new byte[16 * 1024];

                        try {
                            if (needRedraw) {
                                // The redraw decode opens its own descriptor and closes it as soon
                                // as bitmap2 is built.
                                ParcelFileDescriptor parcelFileDescriptor4 = getActivity().getContentResolver().openFileDescriptor(Uri.parse(imagesUri.get(i)), "r");
                                FileDescriptor fileDescriptor4 = parcelFileDescriptor4.getFileDescriptor();
                                bitmap2 = BitmapFactory.decodeFileDescriptor(fileDescriptor4, null, options);
                                parcelFileDescriptor4.close();
                                try {
                                    bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                                } catch (OutOfMemoryError e) {
                                    isImageOutOfMemoryError = true;
                                    // In the out-of-memory fallback a further descriptor is opened
                                    // for the plain subsampled decode, which is then written
                                    // without resize or rotation.
                                    ParcelFileDescriptor parcelFileDescriptor3 = getActivity().getContentResolver().openFileDescriptor(Uri.parse(imagesUri.get(i)), "r");
                                    FileDescriptor fileDescriptor3 = parcelFileDescriptor3.getFileDescriptor();
                                    bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor3, null, options);
                                    parcelFileDescriptor3.close();
                                }
                                if (!isImageOutOfMemoryError) {
                                    float ratioX = canvasWidth / ((float) options.outWidth);
                                    float ratioY = canvasHeight / ((float) options.outHeight);
                                    float middleX = canvasWidth / 2.0f;
                                    float middleY = canvasHeight / 2.0f;
                                    Matrix scaleMatrix = new Matrix();
                                    scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

                                    Canvas canvas = new Canvas(bitmap);
                                    canvas.setMatrix(scaleMatrix);
                                    canvas.drawBitmap(bitmap2, middleX - bitmap2.getWidth() / 2, middleY - bitmap2.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
                                    try {
                                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                    } catch (OutOfMemoryError ex) {
                                    }
                                }

                            } else {
                                ParcelFileDescriptor parcelFileDescriptor3 = getActivity().getContentResolver().openFileDescriptor(Uri.parse(imagesUri.get(i)), "r");
                                FileDescriptor fileDescriptor3 = parcelFileDescriptor3.getFileDescriptor();
                                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor3, null, options);
                                parcelFileDescriptor3.close();
                            }

                        } catch (OutOfMemoryError e) {
                            continue;
                        }

                        // Names come from the provider's DISPLAY_NAME, not from the URI text.
                        // Example: "IMG_1.HEIC" gives "IMG_1" and "heic"; with no row the fallback
                        // "unknown_file_name.jpg" gives "unknown_file_name" and "jpg".
                        sourceFileNoEx = getFileNameNoEx(getFileNameFromUri(imagesUri.get(i)));
                        sourceFileEx = getExtensionName(getFileNameFromUri(imagesUri.get(i)).toLowerCase());
                        // Output format (0jpg  1png  2webp  3heic  4avif)
                        if (outputImageFormat == 0) {
                            targetFileEx = "jpg";
                        } else if (outputImageFormat == 1) {
                            targetFileEx = "png";
                        } else if (outputImageFormat == 2) {
                            targetFileEx = "webp";
                        } else if (outputImageFormat == 3) {
                            targetFileEx = "heic";
                        } else if (outputImageFormat == 4) {
                            targetFileEx = "avif";
                        } else if (sourceFileEx != null && (sourceFileEx.equals("jpg") || sourceFileEx.equals("png") || sourceFileEx.equals("webp"))) {
                            targetFileEx = sourceFileEx;
                        } else {
                            targetFileEx = "jpg";
                        }
                        currentFileName = createFileName(sourceFileNoEx) + "." + targetFileEx;
                        //Current Complete file path
                        currentFile = path + currentFileName;
                        if (i == 0) {
                            fileOpenAfterConversion = currentFile;
                        }

                        // From Android 11 on the target is a new MediaStore row named
                        // currentFileName under Download, or Download/subFolder when one is set;
                        // insert returns the URI that receives the bytes. Below Android 11 the
                        // target is a FileProvider URI for settingText1 plus the name.
                        Uri targetUri = null;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            // Target file shared through the FileProvider
                            File targetFile = new File(settingText1 + currentFileName);
                            targetUri = FileProvider.getUriForFile(getActivity(),"com.brirofen.imageconverter.fileprovider", targetFile);
                        } else {
                            // Insert the target file into the Downloads collection of MediaStore
                            ContentResolver contentResolver = getActivity().getContentResolver();
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, currentFileName);
                            if (subFolder != null && !"".equals(subFolder)) {
                                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + subFolder);
                                } else {
                                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + subFolder);
                                }
                            } else {
                                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                            }
                            // Rows go into the Files collection of the external volume, and
                            // RELATIVE_PATH places the file in that folder of shared storage.
                            targetUri = contentResolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
                        }

                        // A null target URI skips writing and scanning for this image, with no
                        // message.
                        if (targetUri != null) {
                            if (targetFileEx.equals("heic") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                int bitmapWidth = bitmap.getWidth();
                                int bitmapHeight = bitmap.getHeight();
                                if (bitmapWidth > 3840 || bitmapHeight > 3840) {
                                    float widthScale = 3840f / bitmapWidth;
                                    float heightScale = 3840f / bitmapHeight;
                                    float scaleFactor = Math.min(widthScale, heightScale);
                                    Matrix matrix2 = new Matrix();
                                    matrix2.postScale(scaleFactor, scaleFactor);
                                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix2, true);
                                }

                                // The writer gets a writable descriptor of the row, which is
                                // closed after the writer.
                                ParcelFileDescriptor parcelFileDescriptor3 = getActivity().getContentResolver().openFileDescriptor(targetUri, "w");
                                FileDescriptor fileDescriptor3 = parcelFileDescriptor3.getFileDescriptor();
                                HeifWriter heicWriter = new HeifWriter.Builder(fileDescriptor3, bitmap.getWidth(), bitmap.getHeight(), HeifWriter.INPUT_MODE_BITMAP)
                                        .setQuality(Integer.parseInt(outputImageQuality))
                                        .setRotation(0)
                                        .build();

                                heicWriter.start();
                                heicWriter.addBitmap(bitmap);
                                heicWriter.stop(0);
                                heicWriter.close();
                                parcelFileDescriptor3.close();

                            } else if (targetFileEx.equals("avif") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                int bitmapWidth = bitmap.getWidth();
                                int bitmapHeight = bitmap.getHeight();
                                if (bitmapWidth > 3840 || bitmapHeight > 3840) {
                                    float widthScale = 3840f / bitmapWidth;
                                    float heightScale = 3840f / bitmapHeight;
                                    float scaleFactor = Math.min(widthScale, heightScale);
                                    Matrix matrix2 = new Matrix();
                                    matrix2.postScale(scaleFactor, scaleFactor);
                                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix2, true);
                                }

                                ParcelFileDescriptor parcelFileDescriptor3 = getActivity().getContentResolver().openFileDescriptor(targetUri, "w");
                                FileDescriptor fileDescriptor3 = parcelFileDescriptor3.getFileDescriptor();
                                AvifWriter avifWriter = new AvifWriter.Builder(fileDescriptor3, bitmap.getWidth(), bitmap.getHeight(), AvifWriter.INPUT_MODE_BITMAP)
                                        .setQuality(Integer.parseInt(outputImageQuality))
                                        .setRotation(0)
                                        .build();

                                avifWriter.start();
                                avifWriter.addBitmap(bitmap);
                                avifWriter.stop(0);
                                avifWriter.close();
                                parcelFileDescriptor3.close();

                            } else {
                                //Compress Bitmap to files size
                                if (outputMaxFileSize != null && !"".equals(outputMaxFileSize)) {
                                    // Lower the quality step by step until the output fits the maximum file size
                                    int outputImageQualityTemp = Integer.parseInt(outputImageQuality);
                                    int outputMaxFileSizeTemp = Integer.parseInt(outputMaxFileSize) * 1024;
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                                    if (targetFileEx.equals("png")) {
                                        bitmap.compress(Bitmap.CompressFormat.PNG, outputImageQualityTemp, stream);
                                    } else if (targetFileEx.equals("webp")) {
                                        bitmap.compress(Bitmap.CompressFormat.WEBP, outputImageQualityTemp, stream);
                                    } else {
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, outputImageQualityTemp, stream);
                                    }

                                    // Same descending quality search as the path-based task.
                                    // Example: with a 100 KiB limit (102400 bytes) and quality 50,
                                    // it tries 45, 40 and so on down to 5 and writes the last
                                    // encode.
                                    while (stream.toByteArray().length > outputMaxFileSizeTemp) {
                                        stream.reset();
                                        outputImageQualityTemp = outputImageQualityTemp - 5;
                                        if (outputImageQualityTemp <= 5) {
                                            outputImageQualityTemp = 5;
                                        }
                                        if (targetFileEx.equals("png")) {
                                            // PNG is lossless, quality has no effect: write it whole
                                            bitmap.compress(Bitmap.CompressFormat.PNG, outputImageQualityTemp, stream);
                                            break;
                                        } else if (targetFileEx.equals("webp")) {
                                            bitmap.compress(Bitmap.CompressFormat.WEBP, outputImageQualityTemp, stream);
                                        } else {
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, outputImageQualityTemp, stream);
                                        }
                                        if (outputImageQualityTemp == 5) {
                                            break;
                                        }
                                    }
                                    // The bytes go to the row through openOutputStream in one
                                    // write, then both bitmaps are recycled.
                                    OutputStream targetOutputStream = getActivity().getContentResolver().openOutputStream(targetUri);
                                    targetOutputStream.write(stream.toByteArray());
                                    targetOutputStream.flush();
                                    targetOutputStream.close();
                                    stream.flush();
                                    stream.close();
                                    if (bitmap2 != null) {
                                        bitmap2.recycle();
                                    }
                                    if (bitmap != null) {
                                        bitmap.recycle();
                                    }

                                } else {
                                    OutputStream targetOutputStream = getActivity().getContentResolver().openOutputStream(targetUri);
                                    try {
                                        if (targetFileEx.equals("png")) {
                                            bitmap.compress(Bitmap.CompressFormat.PNG, Integer.parseInt(outputImageQuality), targetOutputStream);
                                        } else if (targetFileEx.equals("webp")) {
                                            bitmap.compress(Bitmap.CompressFormat.WEBP, Integer.parseInt(outputImageQuality), targetOutputStream);
                                        } else {
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(outputImageQuality), targetOutputStream);
                                        }
                                        targetOutputStream.flush();
                                    } finally {
                                        targetOutputStream.close();
                                    }
                                    if (bitmap2 != null) {
                                        bitmap2.recycle();
                                    }
                                    if (bitmap != null) {
                                        bitmap.recycle();
                                    }
                                }
                            }
                            // Scans by the built path under Downloads, not by the row URI.
                            MediaScannerConnection.scanFile(getActivity(), new String[]{currentFile}, null, null);
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            try {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                // The existence check also uses the built path under path, not the MediaStore URI
                // the bytes were written to.
                if (isFileExists(fileOpenAfterConversion)) {
                    if (parentSettingSwith2) {
                        openAllImages(fileOpenAfterConversion);
                    }
                    Toast.makeText(getActivity(), "\u8f6c\u6362\u5b8c\u6210\uff01\u6587\u4ef6\u4fdd\u5b58\u5230\"" + fileOpenAfterConversion + "\".", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Picks the decode sample size from the source size in options and the requested size: 1 when
     * the source fits both sides, otherwise the larger of the two rounded side ratios against the
     * larger requested side. Example: 4000x3000 asked at 1439x1080 gives reqMax 1439, ratioY
     * round(2.08) = 2, ratioX round(2.78) = 3, result 3. BitmapFactory may round the sample size
     * down to a power of two.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Both sides are measured against the larger requested dimension
            float reqMax = reqHeight > reqWidth ? reqHeight : reqWidth;
            int ratioY = Math.round(height / reqMax);
            int ratioX = Math.round(width / reqMax);
            if (ratioY > ratioX) {
                inSampleSize = ratioY;
            } else {
                inSampleSize = ratioX;
            }
        }
        return inSampleSize;
    }


    /**
     * The selector and reorder results replace the selection with the returned list; the system
     * pickers and the folder tree add to it through addStringtoArrary, which skips duplicates, so
     * repeated picks accumulate until cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers change nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_IMAGE:
                    // The returned list becomes mSelectPath itself, and imagesUri is refilled with
                    // its entries, so both hold the same items in the same order.
                    mSelectPath = data.getStringArrayListExtra("select_result");
                    imagesUri.clear();
                    for (int i = 0; i < mSelectPath.size(); i++) {
                        imagesUri.add(mSelectPath.get(i));
                    }
                    if (imagesUri.size() > 0) {
                        editListButton.setEnabled(true);
                        clearButton.setEnabled(true);
                    } else {
                        editListButton.setEnabled(false);
                        clearButton.setEnabled(false);
                    }

                    // One of three label texts: for one image, for none, or with the count
                    // appended; the count uses mSelectPath, which has just been copied into
                    // imagesUri and has the same size.
                    if (imagesUri.size() == 1) {
                        sourceFilesTextView.setText("\u6e90\u6587\u4ef6\uff1a1\u4e2a\u56fe\u50cf\u6587\u4ef6");
                    } else if (imagesUri.size() == 0) {
                        sourceFilesTextView.setText("\u6e90\u6587\u4ef6\uff1a\u672a\u9009\u62e9\u6587\u4ef6");
                    } else {
                        sourceFilesTextView.setText("\u6e90\u6587\u4ef6\uff1a" + Integer.toString(mSelectPath.size()) + " \u56fe\u50cf\u6587\u4ef6");
                    }
                    break;

                case REQUEST_CHANGE_POSITION:
                    mSelectPath = data.getStringArrayListExtra("mListView");
                    imagesUri.clear();
                    for (int i = 0; i < mSelectPath.size(); i++) {
                        imagesUri.add(mSelectPath.get(i));
                    }
                    if (imagesUri.size() > 0) {
                        editListButton.setEnabled(true);
                        clearButton.setEnabled(true);
                    } else {
                        editListButton.setEnabled(false);
                        clearButton.setEnabled(false);
                    }

                    if (imagesUri.size() == 1) {
                        sourceFilesTextView.setText("\u6e90\u6587\u4ef6\uff1a1\u4e2a\u56fe\u50cf\u6587\u4ef6");
                    } else if (imagesUri.size() == 0) {
                        sourceFilesTextView.setText("\u6e90\u6587\u4ef6\uff1a\u672a\u9009\u62e9\u6587\u4ef6");
                    } else {
                        sourceFilesTextView.setText("\u6e90\u6587\u4ef6\uff1a" + Integer.toString(mSelectPath.size()) + " \u56fe\u50cf\u6587\u4ef6");
                    }
                    break;

                case FILE_CHOOSER_AFTER_Q_REQUEST_CODE:
                    if (getActivity() != null) {
                        // A single pick arrives in getData; several arrive in the ClipData with
                        // getData null.
                        if (data.getData() != null) {
                            try {
                                addStringtoArrary(data.getData().toString());

                            } catch (Exception e) {
                            }
                        } else {
                            // Handle picking multiple images
                            ClipData clipData = data.getClipData();
                            if (clipData != null) {
                                for (int i = 0; i < clipData.getItemCount(); i++) {
                                    addStringtoArrary(clipData.getItemAt(i).getUri().toString());
                                }
                            }
                        }
                    }
                    break;

                case CHOOSER_FOLDER_ANDROID_Q_CODE:
                    Uri uri = null;
                    if (data != null) {
                        try{
                            uri = data.getData();
                            // Lists only the top level of the chosen tree and adds each entry
                            // whose lowercased name contains one of the image extensions, so
                            // "Photo.JPEG" qualifies; subfolders are not searched. An exception
                            // ends the listing and keeps the entries already added.
                            DocumentFile documentFile3 = DocumentFile.fromTreeUri(getActivity(), uri);
                            DocumentFile fromFiles[] = documentFile3.listFiles();
                            for(int i=0;i<fromFiles.length;i++) {
                                if (fromFiles[i].getName().toLowerCase().contains(".jpg")
                                        || fromFiles[i].getName().toLowerCase().contains(".jpeg")
                                        || fromFiles[i].getName().toLowerCase().contains(".bmp")
                                        || fromFiles[i].getName().toLowerCase().contains(".png")
                                        || fromFiles[i].getName().toLowerCase().contains(".webp")
                                        || fromFiles[i].getName().toLowerCase().contains(".gif")
                                        || fromFiles[i].getName().toLowerCase().contains(".avif")
                                        || fromFiles[i].getName().toLowerCase().contains(".heic")
                                        || fromFiles[i].getName().toLowerCase().contains(".heif")
                                ) {
                                    addStringtoArrary(fromFiles[i].getUri().toString());
                                }
                            }
                        } catch(Exception e) {
                        }
                    }
                    break;
            }
        }
    }

    /**
     * True for null or empty text; otherwise removes every occurrence of temp and requires digits
     * only. With " " as temp, "12 3" passes as "123", while "-5" and "1.5" fail.
     */
    public static boolean isNumeric(String str, String temp) {
        if (str==null || "".equals(str)) {
            return true;
        }
        if (temp!=null && !"".equals(temp)) {
            str = str.replace(temp, "");
        }
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Adds one entry to both lists unless imagesUri already has it, then updates the button states
     * and the label. An empty list is replaced by a new one first, so other holders of the old
     * list object do not see later additions. The view fields are checked for null, so the method
     * can run while no view is bound.
     */
    public void addStringtoArrary(String stringtoArrary) {
        if (stringtoArrary == null) {
            return;
        }

        if (imagesUri == null || imagesUri.isEmpty()) {
            imagesUri = new ArrayList<String>();
        }

        if (mSelectPath == null || mSelectPath.isEmpty()) {
            mSelectPath = new ArrayList<String>();
        }

        // Duplicates are exact string matches against imagesUri only; the same image reached
        // through two different URIs counts twice.
        Boolean isExists = false;
        if (imagesUri.size() > 0) {
            for (int i = 0; i < imagesUri.size(); i++) {
                if (stringtoArrary.equals(imagesUri.get(i))) {
                    isExists = true;
                    break;
                }
            }
        }

        if (isExists.equals(false)) {
            imagesUri.add(stringtoArrary);
            mSelectPath.add(stringtoArrary);
        }

        if (imagesUri.size() > 0) {
            if (editListButton != null) {
                editListButton.setEnabled(true);
            }
            if (clearButton != null) {
                clearButton.setEnabled(true);
            }
        } else {
            if (editListButton != null) {
                editListButton.setEnabled(false);
            }
            if (clearButton != null) {
                clearButton.setEnabled(false);
            }
        }

        if (imagesUri.size() == 1) {
            if (sourceFilesTextView != null) {
                sourceFilesTextView.setText("\u6e90\u6587\u4ef6\uff1a1\u4e2a\u56fe\u50cf\u6587\u4ef6");
            }
        } else if (imagesUri.size() == 0) {
            if (sourceFilesTextView != null) {
                sourceFilesTextView.setText("\u6e90\u6587\u4ef6\uff1a\u672a\u9009\u62e9\u6587\u4ef6");
            }
        } else {
            if (sourceFilesTextView != null) {
                sourceFilesTextView.setText("\u6e90\u6587\u4ef6\uff1a" + Integer.toString(mSelectPath.size()) + " \u4e2a\u56fe\u50cf\u6587\u4ef6");
            }
        }
    }


    /**
     * Queries the provider for the entry's DISPLAY_NAME. Returns "unknown_file_name.jpg" when
     * there is no row or anything throws; Throwable is caught, which also covers a null cursor at
     * close.
     */
    public String getFileNameFromUri(String myUri) {
        String result = "unknown_file_name.jpg";
        try {
            Uri uri = Uri.parse(myUri);
            Cursor cursor2 = getActivity().getContentResolver().query(uri, null, null, null, null, null);
            if (cursor2 != null && cursor2.moveToFirst()) {
                result = cursor2.getString(cursor2.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
            cursor2.close();

        } catch (Throwable th) {
        }
        return result;
    }


    /**
     * Returns the text between the last slash and the last dot, or null when either is missing:
     * "/x/a.jpg" gives "a", "/x/a" gives null.
     */
    public String getFileName(String path) {
        int slash = path.lastIndexOf("/");
        int dot = path.lastIndexOf(".");
        if ((slash != -1) && (dot != -1)) {
            return path.substring(slash + 1, dot);
        }
        return null;
    }


    /**
     * Deletes only a regular file and returns the result of delete; a folder or a missing path is
     * left alone and gives false.
     */
    public boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }


    /**
     * Mode "0" keeps the name, "2" appends "_" and a timestamp, and any other value appends "_"
     * and ten random characters, so "IMG_1" becomes "IMG_1_" followed by ten characters.
     */
    public String createFileName(String sourceFileNameNoEx) {
        String createFileNameInput = sourceFileNameNoEx;
        if (settingList1.equals("0")) {
            //Do not rename
            createFileNameInput = sourceFileNameNoEx;
        } else if (settingList1.equals("2")) {//PLUS files create time
            createFileNameInput = sourceFileNameNoEx + "_" + createDatetimeStr();
        } else {
            createFileNameInput = sourceFileNameNoEx + "_" + createRandom(false, 10);
        }
        return createFileNameInput;
    }


    /**
     * Local time in the yyyyMMdd_HHmmss pattern, to the second; two outputs from the same source
     * name within one second get the same name, and the overwrite setting then decides what
     * happens.
     */
    public static String createDatetimeStr() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date curDate = new Date(System.currentTimeMillis());
        String dateStr = formatter.format(curDate);
        return dateStr;
    }


    /**
     * Draws characters uniformly from a table of 10 digits and 24 lowercase letters, without "l"
     * and "o", and repeats the whole draw until at least two digits appear; each character is a
     * digit with a chance of 10 in 34, and with numberFlag every character is. Callers pass a
     * length of 2 or more, since with fewer the digit count can never reach 2 and the loop does
     * not end.
     */
    public static String createRandom(boolean numberFlag, int length) {
        String retStr = "";
        String strTable = numberFlag ? "1234567890" : "1234567890abcdefghijkmnpqrstuvwxyz";
        int len = strTable.length();
        int count = 0;
        // Retry until the result contains at least two digits
        while (true) {
            retStr = "";
            count = 0;
            for (int i = 0; i < length; i++) {
                double dblR = Math.random() * len;
                int intR = (int) Math.floor(dblR);
                char c = strTable.charAt(intR);
                if (('0' <= c) && (c <= '9')) {
                    count++;
                }
                retStr += strTable.charAt(intR);
            }
            if (count >= 2) {
                break;
            }
        }
        return retStr;
    }


    /**
     * Drops the text from the last dot on: "a.b.jpg" gives "a.b"; a name with no dot comes back as
     * it is, and null stays null.
     */
    public static String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }

        return filename;
    }


    /**
     * Returns the text after the last dot; with no dot, or a dot as the last character, the whole
     * name comes back, so "a." gives "a.", and callers then fall back to JPEG output for the
     * default format.
     */
    public static String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return filename;
    }


    /**
     * True for any existing path, file or folder; a null path makes the File constructor throw,
     * which is caught and gives false.
     */
    public boolean isFileExists(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    /**
     * Creates the folder with mkdir, one level only, so a missing parent makes it return false;
     * true when the folder already existed or was created.
     */
    boolean isFolderExists(String strFolder) {
        File file = new File(strFolder);
        if (!file.exists()) {
            if (file.mkdir()) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }


    /**
     * Ad width in density-independent pixels: screen width in pixels divided by density, so 1080
     * pixels at a density of 2.625 gives 411. Needs an attached activity.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }


    /**
     * The ad size is set before loadAd, since the view must have a size before it can load.
     */
    private void loadBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();

        AdSize adSize = getAdSize();
        // Set the adaptive ad size to the ad view.
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }


    /**
     * Exceptions, such as a null container before onCreateView has run, are swallowed, so show and
     * hide can be called at any time.
     */
    public void showBanner() {
        try {
            adContainerView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }


    public void hideBanner() {
        try {
            adContainerView.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }


}
