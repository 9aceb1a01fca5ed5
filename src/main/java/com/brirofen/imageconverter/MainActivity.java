/*
 * Places OfflineFragment as the whole content of the launch screen, asks for storage read and
 * write access below Android 11, and starts the output files or settings screen from the menu. It
 * also takes the folder chooser's callbacks, turning a chosen folder's image files into paths that
 * it passes to the fragment one by one.
 */
package com.brirofen.imageconverter;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;

import java.io.File;

/**
 * The launcher: hosts the convert screen (OfflineFragment) and opens the output files and the
 * settings from its menu.
 */
public class MainActivity extends AppCompatActivity implements FolderChooserDialog.FolderCallback {
    /**
     * Identifies the permission request that onCreate makes.
     */
    private static final int REQUEST_STORAGE_PERMISSIONS = 1;
    // The extensions that the fragment takes from a folder chosen on Android 11 and above
    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".bmp", ".png", ".webp", ".gif", ".avif", ".heic", ".heif"};
    private OfflineFragment offlineFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start commits the fragment with commitNow, so it is attached before onCreate
        // returns; after recreation the FragmentManager restores it, and only the reference is
        // looked up again.
        if (savedInstanceState == null) {
            offlineFragment = OfflineFragment.newInstance("offline");
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, offlineFragment).commitNow();
        } else {
            offlineFragment = (OfflineFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
        // Below Android 11 the convert screen reads and writes files by path
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSIONS);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_output_files) {
            startActivity(new Intent(this, OutputFileActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Adds the image files of the chosen folder (below Android 11) to the selection. */
    @Override
    public void onFolderSelection(@NonNull FolderChooserDialog dialog, @NonNull File folder) {
        // listFiles gives null for a folder that can't be read, and then nothing is added.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            for (String extension : IMAGE_EXTENSIONS) {
                // Names are lowercased first, so "PHOTO.JPG" matches ".jpg"; folders fail isFile,
                // and break ends the extension loop after the first match, so each file is added
                // at most once.
                if (file.isFile() && file.getName().toLowerCase().contains(extension)) {
                    offlineFragment.addStringtoArrary(file.getAbsolutePath());
                    break;
                }
            }
        }
    }

    @Override
    public void onFolderChooserDismissed(@NonNull FolderChooserDialog dialog) {
    }
}
