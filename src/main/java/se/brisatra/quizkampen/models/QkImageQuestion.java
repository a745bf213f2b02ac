package se.brisatra.quizkampen.models;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.act.game.QuestionAlternative;

public class QkImageQuestion extends QkQuestion {

    private String url;
    private String copyright;
    private QkQuestion backupQuestion;
    private boolean isCenterImage;
    private boolean isLogoImage;
    private boolean isProfileImage;

    public QkImageQuestion(@NonNull Context context, String text, ArrayList<QuestionAlternative> alternatives, String categoryName, int categoryId, long id, String timeAdded, int questionType, String url, String copyright, QkQuestion backupQuestion, boolean isProfileImage, boolean isLogoImage, boolean isCenterImage, String stats, Float answerTime, @Nullable QkCategory enterpriseCategory, @Nullable AnswerExplanation answerExplanation) {
        super(context, text, alternatives, categoryName, categoryId, id, timeAdded, questionType, stats, answerTime, enterpriseCategory, answerExplanation);

        this.url = url;
        this.copyright = copyright;
        this.backupQuestion = backupQuestion;
        this.isProfileImage = isProfileImage;
        this.isCenterImage = isCenterImage;
        this.isLogoImage = isLogoImage;
    }

    /**
     * When the user's used type is TYPE_TEXT the backup is returned, which may be null if none was
     * given. Any other type returns this image question.
     */
    @Override
    public QkQuestion getMyUsedQuestion() {

        QkQuestion usedQuestion = this;

        switch (usedQuestion.myUsedType){

            case TYPE_TEXT: usedQuestion = backupQuestion;
                break;
        }

        return usedQuestion;
    }

    /**
     * Mirrors getMyUsedQuestion but keys on the opponent's used type.
     */
    @Override
    public QkQuestion getOpponentUsedQuestion() {

        QkQuestion usedQuestion = this;

        switch (usedQuestion.opponentUsedType){

            case TYPE_TEXT: usedQuestion = backupQuestion;
                break;
        }

        return usedQuestion;
    }

    /**
     * Always reports TYPE_IMAGE, even when the text backup is the version the user actually
     * answered.
     */
    @Override
    public int getType() {
        return TYPE_IMAGE;
    }

    /**
     * Forwards the index to the backup so that whichever question getMyUsedQuestion later returns
     * holds the same answer; the other answer and type setters below do the same.
     */
    @Override
    public void setMyAnswerByIndex(int index) {
        super.setMyAnswerByIndex(index);
        if(backupQuestion != null){
            backupQuestion.setMyAnswerByIndex(index);
        }
    }

    @Override
    public void setOpponentAnswerByIndex(int index) {
        super.setOpponentAnswerByIndex(index);
        if(backupQuestion != null){
            backupQuestion.setOpponentAnswerByIndex(index);
        }
    }

    @Override
    public void setMyAnswer(QkUserAnswer myAnswer) {
        super.setMyAnswer(myAnswer);
        if(backupQuestion != null){
            backupQuestion.setMyAnswer(myAnswer);
        }
    }

    @Override
    public void setOpponentAnswer(QkUserAnswer opponentAnswer) {
        super.setOpponentAnswer(opponentAnswer);
        if(backupQuestion != null){
            backupQuestion.setOpponentAnswer(opponentAnswer);
        }
    }

    /**
     * Keeping the backup's used type in step matters because the used-question getters read this
     * object's type to decide which question to return.
     */
    @Override
    public void setMyUsedType(int myUsedType) {
        super.setMyUsedType(myUsedType);
        if(backupQuestion != null){
            backupQuestion.setMyUsedType(myUsedType);
        }
    }

    @Override
    public void setOpponentUsedType(int opponentUsedType) {
        super.setOpponentUsedType(opponentUsedType);
        if(backupQuestion != null){
            backupQuestion.setOpponentUsedType(opponentUsedType);
        }
    }

    public QkQuestion getBackupQuestion() {
        return backupQuestion;
    }

    /**
     * Replacing the backup does not copy answers or used types already set, so they are only
     * mirrored by setter calls made after this one.
     */
    public void setBackupQuestion(QkQuestion backupQuestion) {
        this.backupQuestion = backupQuestion;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public boolean isCenterImage() {
        return isCenterImage;
    }

    public void setCenterImage(boolean centerImage) {
        isCenterImage = centerImage;
    }

    public boolean isLogoImage() {
        return isLogoImage;
    }

    public void setLogoImage(boolean logoImage) {
        isLogoImage = logoImage;
    }

    public boolean isProfileImage() {
        return isProfileImage;
    }

    public void setProfileImage(boolean profileImage) {
        isProfileImage = profileImage;
    }
}
