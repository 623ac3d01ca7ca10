package com.ixlatra.common.alert;

/**
 * An alert with its own title and text, from the authority or the alert.add command. Its guid is
 * CustomAlert's class name, "|" and the id it was given.
 */
public class CustomAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    private final String title;
    private final String message;

    /**
     * @param expireTime when the alert expires, in milliseconds (Long.MAX_VALUE for never)
     */
    public CustomAlert(String guid, String title, String message, long expireTime) {
        super(guid, expireTime);
        this.title = title;
        this.message = message;
    }

    @Override
    public String toString() {
        return super.toString() + "[title=" + title + ", message=" + message + "]";
    }
}
