/*
 * Lists the card versions a CardSetting can hold; CardKeyPairGeneration uses VERSION25.
 */
package com.lormelix.cardmanager;

public enum CardVersion {
    VERSION12,VERSION20,VERSION25
}
