/*
 * Handles a press of the Save or Load button on a file selector. It reads the typed file name and
 * joins it to the selector's current folder, then checks the file against the operation. On an
 * error it shows a centered toast; otherwise it hands the full path to the selector's handler and
 * closes the selector. An empty name stops the flow early with an information dialog.
 */
package talnonix.mobilelauncher.ui.fileselector;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import java.io.File;

import talnonix.mobilelauncher.R;

/**
 * ClickListener for the "Save" and "Load" buttons on the FileSelector page
 */
public class SaveLoadClickListener implements OnClickListener
{
    private final FileOperation mOperation;
    private final FileSelector mFileSelector;
    private final Context mContext;

    /**
     * Create a new SaveLoadClickListener
     * @param operation Whether this listener is for "Save" or "Load" operations
     * @param fileSelector The fileselector that this is listening on
     * @param context Context to help build dialogs in
     */
    public SaveLoadClickListener(final FileOperation operation,
                                 final FileSelector fileSelector,
                                 final Context context)
    {
        mOperation = operation;
        mFileSelector = fileSelector;
        mContext = context;
    }

    @Override
    public void onClick(View v)
    {
        String fileName = mFileSelector.getSelectedFileName();
        if (checkFileName(fileName))
        {
            // For example, the folder /sdcard/models and the name a.cfg give /sdcard/models/a.cfg.
            String filePath = mFileSelector.getCurrentLocation().getAbsolutePath()
                    + File.separator + fileName;

            // 0 means no error; any other value is the string resource shown in the toast.
            int errorMessage = 0;
            File file = new File(filePath);
            switch (mOperation)
            {
            case SAVE:
                // A missing file passes the save check; only an existing file that cannot be
                // written is refused.
                if (file.exists() && !file.canWrite())
                {
                    errorMessage = R.string.cannotSaveFileMessage;
                }
                break;
            // Load requires the file to exist and be readable, with existence checked first so
            // each case gets its own message.
            case LOAD:
                if (!file.exists())
                {
                    errorMessage = R.string.missingFile;
                }
                else if (!file.canRead())
                {
                    errorMessage = R.string.accessDenied;
                }
                break;
            }

            if (errorMessage != 0)
            {
                Toast toast = Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else
            {
                // The handler receives the path before the selector is dismissed.
                mFileSelector.mOnHandleFileListener.handleFile(filePath);
                mFileSelector.dismiss();
            }
        }
    }

    boolean checkFileName(String fileName)
    {
        // Only an empty name is refused; the OK button has no listener, so it simply closes the
        // dialog.
        if (fileName.length() == 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.information);
            builder.setMessage(R.string.fileNameFirstMessage);
            builder.setNeutralButton(R.string.okButtonText, null);
            builder.show();
            return false;
        }
        else
        {
            return true;
        }
    }
}
