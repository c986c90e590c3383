/*
 * Holds a card version, terminal name and slot ID in public fields that the constructor sets.
 */
package com.lormelix.cardmanager;

public class CardSetting {
    public CardVersion cardVersion;
    public String terminalName;
    public long slotId;
    public CardSetting(CardVersion cardVersion, String terminalName, long slotId){
        this.cardVersion=cardVersion;
        this.terminalName= terminalName;
        this.slotId=slotId;
    }
}
