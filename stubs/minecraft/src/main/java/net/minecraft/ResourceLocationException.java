// Stand-in for net.minecraft.ResourceLocationException (outside code that cannot be had here): a resource location with characters it may not have.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }

    public ResourceLocationException(String message, Throwable cause) {
        super(message, cause);
    }
}
