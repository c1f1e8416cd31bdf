/*
 * Checked exception for a message name that could not be resolved; the name is put into the text
 * and kept for getMessageName.
 */
package talnonix.mobilelauncher.communication.factory.exception;

public class MessageNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    private String messageName;

    public MessageNotFoundException(String messageName) {
        super("Message " + messageName + " not found!");
        this.messageName = messageName;

    }

    public String getMessageName() {
        return messageName;
    }
}
