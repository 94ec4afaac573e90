/*
 * Holds one remembered login as plain fields: the patron code and its display form, name, PIN,
 * whether a login provider is used, and curbside email and phone; the constructor stores each
 * argument unchanged.
 */
package ca.caltedor.meescan;

/**
 * One stored login, persisted as JSON by LoginHistory.
 */
class HistoryEntry {
    String patronCode;
    String patronDisplayCode;
    String name;
    String patronPin;
    boolean useLoginProvider;
    String curbsideEmail;
    String curbsidePhone;

    HistoryEntry(String patronCode, String patronDisplayCode, String name, String patronPin,
                 boolean useLoginProvider, String curbsideEmail, String curbsidePhone) {
        this.patronCode = patronCode;
        this.patronDisplayCode = patronDisplayCode;
        this.name = name;
        this.patronPin = patronPin;
        this.useLoginProvider = useLoginProvider;
        this.curbsideEmail = curbsideEmail;
        this.curbsidePhone = curbsidePhone;
    }
}
