/*
 * Checked exception for a version mismatch between a message and a buffer; it holds the message
 * name and both version numbers.
 */
package talnonix.mobilelauncher.communication.factory.exception;

public class MessageVersionException extends Exception {

    private static final long serialVersionUID = 1L;

    private String messageName;

    private int messageVersion;

    private int bufferVersion;

    /**
     * messageVersion is the expected value and bufferVersion the one received, so the text reads
     * "expected messageVersion, got bufferVersion".
     */
    public MessageVersionException(String messageName, int messageVersion, int bufferVersion) {
        super("Message version incompatible, expected " + messageVersion + ", got " + bufferVersion
            + " for " + messageName);
        this.messageName = messageName;
        this.messageVersion = messageVersion;
        this.bufferVersion = bufferVersion;
    }

    public String getMessageName() {
        return messageName;
    }

    public int getMessageVersion() {
        return messageVersion;
    }

    public int getBufferVersion() {
        return bufferVersion;
    }
}
