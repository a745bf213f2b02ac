/*
 * Pairs a user with the string shown as that user's score in a top-list row; both are fixed when
 * the object is built.
 */
package se.brisatra.quizkampen.act.stats;

import se.brisatra.quizkampen.models.User;

public class TopListItem {
    private User opponent;
    private String value;
    
    public TopListItem(String value, User opponent) {
        this.opponent = opponent;
        this.value = value;
    }
    
    public User getOpponent() {
        return opponent;
    }
    
    public String getValue() {
        return value;
    }   
}
