package com.brirofen.imageconverter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row a file, showing its name; a folder's name ends with "/". The adapter keeps the list that
 * it is given, so changes to that list show after notifyDataSetChanged.
 */
public class FileChooserAdapter extends ArrayAdapter<FileInfo> {

    public FileChooserAdapter(Context context, ArrayList<FileInfo> fileLists) {
        super(context, android.R.layout.simple_list_item_1, fileLists);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        FileInfo fileInfo = getItem(position);
        view.setText(fileInfo.isDirectory() ? fileInfo.fileName + "/" : fileInfo.fileName);
        return view;
    }
}
