/*
 * Checked exception that records the message name and field name a lookup failed on. Both names go
 * into its text and stay readable through the getters.
 */
package talnonix.mobilelauncher.communication.factory.exception;

/**
 * Thrown when a message has no field with the requested name.
 */
public class MessageFieldNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;
    private String messageName;
    private String fieldName;

    public MessageFieldNotFoundException(String messageName, String fieldName) {
        // Example: message "system" and field "mount" give "Field mount of message system not
        // found!".
        super("Field " + fieldName + " of message " + messageName + " not found!");
        this.messageName = messageName;
        this.fieldName = fieldName;
    }

    public String getMessageName() {
        return messageName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
