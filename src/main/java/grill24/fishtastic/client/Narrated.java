package grill24.fishtastic.client;

/** A widget that says what it is read as; null or blank means it has no narration of its own. */
public interface Narrated {
    String narration();
}
