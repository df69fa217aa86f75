// Stand-in of the form platform: a business error; the host stops the user's action and shows its text.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
