// Stand-in for the Outbrain SDK (com.outbrain.OBSDK.OutbrainException): a registration that can't be made.
package com.outbrain.OBSDK;

public class OutbrainException extends Exception {
    public OutbrainException(String message) {
        super(message);
    }
}
