package talnonix.mobilelauncher.ui.fileselector;

/**
 * Interface to be implemented by classes that want to perform some action once
 * a user has selected a file
 */
public interface OnHandleFileListener
{
    /**
     * Receives the absolute path, built from the selector's current location, the separator and
     * the typed name.
     */
    public void handleFile(String filePath);
}
