// Stand-in for the key-store/AES library's cipher mode (also used under its shrunk name com.a.a.f).
package com.security.crypto;

public enum CipherMode {
    ENCRYPT, DECRYPT
}
