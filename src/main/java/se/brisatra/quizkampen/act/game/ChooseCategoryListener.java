package se.brisatra.quizkampen.act.game;

/**
 * Told which of the round's question sets the player chose.
 */
public interface ChooseCategoryListener {
    void onCategorySelected(QkQuestionSet chosenQuestionSet);
}
