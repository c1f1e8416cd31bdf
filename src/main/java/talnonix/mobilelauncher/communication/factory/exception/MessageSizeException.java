/*
 * Checked exception raised when a byte buffer's length differs from the size a message expects; it
 * holds the message name and both sizes in bytes.
 */
package talnonix.mobilelauncher.communication.factory.exception;

public class MessageSizeException extends Exception {

    private static final long serialVersionUID = 1L;

    private String messageName;

    private int messagesize;

    private int buffersize;

    /**
     * The arguments come as message size then buffer size, while the text prints the buffer size
     * first.
     */
    public MessageSizeException(String messageName, int messageSize, int bufferSize) {
        super("Buffersize(" + bufferSize + " bytes) not equal to messagesize(" + messageSize + " bytes) for " + messageName);

        this.messageName = messageName;
        this.messagesize = messageSize;
        this.buffersize = bufferSize;
    }

    public String getMessageName() {
        return messageName;
    }

    public int getMessageSize() {
        return messagesize;
    }

    public int getBufferSize() {
        return buffersize;
    }
}
