/*
 * Checked exception raised when a message field holds a value of a different type than expected.
 * It keeps the message name, field name, expected type and found type, both in its text and behind
 * separate getters.
 */
package talnonix.mobilelauncher.communication.factory.exception;

public class MessageFieldTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    private String messageName;

    private String fieldName;

    private String fieldType;

    private String foundType;

    public MessageFieldTypeException(String messageName,
            String fieldName,
            String fieldType,
            String foundType) {
        // The text reads "Field <fieldName> is <foundType>, expected <fieldType> for
        // <messageName>"; a null argument shows up as "null".
        super("Field " + fieldName + " is " + foundType + ", expected " + fieldType + " for " + messageName);
        this.messageName = messageName;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.foundType = foundType;
    }

    public String getMessageName() {
        return messageName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getFoundType() {
        return foundType;
    }
}
