package com.brirofen.imageconverter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;

import java.io.File;

/**
 * The launcher: hosts the convert screen (OfflineFragment).
 */
public class MainActivity extends AppCompatActivity implements FolderChooserDialog.FolderCallback {
    private OfflineFragment offlineFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            offlineFragment = OfflineFragment.newInstance("offline");
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, offlineFragment).commitNow();
        } else {
            offlineFragment = (OfflineFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void onFolderSelection(@NonNull FolderChooserDialog dialog, @NonNull File folder) {
    }

    @Override
    public void onFolderChooserDismissed(@NonNull FolderChooserDialog dialog) {
    }
}
