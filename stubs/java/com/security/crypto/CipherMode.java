// Stand-in for the key-store/AES library's cipher mode.
package com.security.crypto;

public enum CipherMode {
    ENCRYPT, DECRYPT
}
