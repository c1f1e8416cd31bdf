/*
 * Builds a dialog in code with a location line, a list of entries, a name field and two buttons.
 * makeList fills the list for one folder and records that folder as the current location. Taps on
 * the list either call makeList again to move between folders or copy a file name into the name
 * field. The save/load button is handled by a SaveLoadClickListener that is given this selector;
 * getSelectedFileName and getCurrentLocation expose what the user picked.
 */
package talnonix.mobilelauncher.ui.fileselector;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import talnonix.mobilelauncher.R;

/**
 * Dialog to pick a file to load or a name to save under. It lists the folders and the files that
 * the filters let through; a folder is entered by a tap, "..", goes up, and a tapped file puts its
 * name into the name field.
 */
public class FileSelector
{
    /**
     * Added as the first entry only when the shown folder has a parent, so tapping it always has a
     * folder to go up to.
     */
    private static final String PARENT = "..";

    final OnHandleFileListener mOnHandleFileListener;
    private final Dialog mDialog;
    /**
     * Must not be null. An empty array hides every file and leaves only folders in the list.
     */
    private final String[] mFilters;
    private final TextView mLocationText;
    private final EditText mFileName;
    private final ArrayAdapter<String> mEntries;
    private File mCurrentLocation;

    public FileSelector(final Context context, final FileOperation operation, final String startFolder,
                        final OnHandleFileListener onHandleFileListener, final String[] fileFilters)
    {
        mOnHandleFileListener = onHandleFileListener;
        mFilters = fileFilters;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        mLocationText = new TextView(context);
        layout.addView(mLocationText);

        mEntries = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        ListView list = new ListView(context);
        list.setAdapter(mEntries);
        // Height 0 with weight 1 lets the list take the space left between the location line and
        // the name field.
        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Entries are bare names, resolved against mCurrentLocation.
                String name = mEntries.getItem(position);
                if (name.equals(PARENT))
                {
                    makeList(mCurrentLocation.getParentFile());
                }
                else if (new File(mCurrentLocation, name).isDirectory())
                {
                    makeList(new File(mCurrentLocation, name));
                }
                else
                {
                    // Tapping a file only fills the name field; nothing is loaded or saved until
                    // the button is pressed.
                    mFileName.setText(name);
                }
            }
        });
        layout.addView(list);

        mFileName = new EditText(context);
        mFileName.setSingleLine();
        layout.addView(mFileName);

        LinearLayout buttons = new LinearLayout(context);
        Button saveLoad = new Button(context);
        saveLoad.setText(operation == FileOperation.SAVE ? R.string.saveButtonText : R.string.loadButtonText);
        saveLoad.setOnClickListener(new SaveLoadClickListener(operation, this, context));
        buttons.addView(saveLoad);
        Button cancel = new Button(context);
        cancel.setText(R.string.cancelButtonText);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        buttons.addView(cancel);
        layout.addView(buttons);

        mDialog = new Dialog(context);
        mDialog.setTitle(operation == FileOperation.SAVE ? R.string.saveButtonText : R.string.loadButtonText);
        mDialog.setContentView(layout);
        // The start folder is listed at once, so mCurrentLocation is set before the dialog can be
        // shown.
        makeList(new File(startFolder));
    }

    private void makeList(File location)
    {
        mCurrentLocation = location;
        mLocationText.setText(location.getAbsolutePath());
        List<String> folders = new ArrayList<String>();
        List<String> files = new ArrayList<String>();
        // listFiles returns null for a path that is not a readable folder; the list then holds at
        // most the ".." entry.
        File[] content = location.listFiles();
        if (content != null)
        {
            for (File f : content)
            {
                // Folders are listed whatever the filters say, so every subfolder can be entered.
                if (f.isDirectory())
                {
                    folders.add(f.getName());
                }
                else if (accepted(f))
                {
                    files.add(f.getName());
                }
            }
        }
        // Sorting uses String order, which is case-sensitive. Example: a folder holding notes/,
        // b.wcf and A.wcf is shown as "..", notes, A.wcf, b.wcf.
        Collections.sort(folders);
        Collections.sort(files);
        mEntries.clear();
        if (location.getParentFile() != null)
        {
            mEntries.add(PARENT);
        }
        mEntries.addAll(folders);
        mEntries.addAll(files);
    }

    /**
     * Returns true as soon as any filter lets the file through.
     */
    private boolean accepted(File f)
    {
        for (String filter : mFilters)
        {
            if (FileUtils.accept(f, filter))
            {
                return true;
            }
        }
        return false;
    }

    public void show()
    {
        mDialog.show();
    }

    public void dismiss()
    {
        mDialog.dismiss();
    }

    /**
     * The raw field text, which may be empty and has no folder part; pair it with
     * getCurrentLocation to get a path.
     */
    public String getSelectedFileName()
    {
        return mFileName.getText().toString();
    }

    public File getCurrentLocation()
    {
        return mCurrentLocation;
    }
}
