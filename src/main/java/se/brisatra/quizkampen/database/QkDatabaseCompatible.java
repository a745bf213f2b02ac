package se.brisatra.quizkampen.database;

/**
 * Something that is kept in the local database under an id.
 */
public interface QkDatabaseCompatible {

    long getId();

    String getStringId();
}
