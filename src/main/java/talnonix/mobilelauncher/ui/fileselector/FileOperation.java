package talnonix.mobilelauncher.ui.fileselector;

/**
 * Enum to represent the type of file operation that a FileSelector can be opened in
 */
public enum FileOperation
{
    /**
     * SAVE lets a missing file through, while LOAD requires the file to exist and be readable.
     */
    SAVE,
    LOAD;
}
