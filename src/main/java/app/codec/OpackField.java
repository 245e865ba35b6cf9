/*
 * Names the one-byte item types of the pairing TLV8 data; code() gives the byte value that goes in
 * an item's type field.
 */
package app.codec;

/**
 * Item types of the TLV8 pairing data (the name in brackets is the protocol's own).
 */
public enum OpackField {
    PairingMethod(0x00),
    Username(0x01),        // Identifier
    Salt(0x02),
    PublicKey(0x03),
    Proof(0x04),
    EncryptedData(0x05),
    Sequence(0x06),        // State
    ErrorCode(0x07),
    BackOff(0x08),         // RetryDelay
    Signature(0x0A),
    AdditionalData(0x11);  // Info

    private final int code;

    OpackField(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
