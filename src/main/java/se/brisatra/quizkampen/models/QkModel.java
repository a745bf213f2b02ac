package se.brisatra.quizkampen.models;

/**
 * Base of the app's models: everything that the server and the database know by an id.
 */
public abstract class QkModel {

    public abstract long getId();
}
