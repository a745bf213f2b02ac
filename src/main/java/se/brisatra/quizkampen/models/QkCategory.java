/*
 * Models a quiz category: an id, a name, a resolved ARGB color and two drawable resource ids, tied
 * to a fixed enum table of predefined categories. Predefined entries store a color resource id,
 * which fromPredefined turns into a color value through a Context, or into transparent when no
 * Context is given. The public constructor takes the image resources from the matching predefined
 * entry but parses its color from a hex string, so the stored color can differ from the predefined
 * one. getColorFromPredefinedDefinition re-resolves the predefined color when one exists, and
 * getName loads an empty name from the database on demand.
 */
package se.brisatra.quizkampen.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.jetbrains.annotations.Contract;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.database.QkDatabaseCompatible;

public class QkCategory implements QkDatabaseCompatible{
    private long mCategoryId;

    private String mName;
    /**
     * A resolved ARGB color value, not a resource id; Color.TRANSPARENT (0) when parsing failed or
     * no Context was available.
     */
    private int mColor;
    private int mCakePieceLbl;
    private int mQuestionCardBack;

    @Override
    public long getId() {
        return mCategoryId;
    }

    @Override
    public String getStringId() {
        return String.valueOf(mCategoryId);
    }

    public String getColorAsString(){
        // The mask drops the alpha byte and prints the remaining 24 bits as six uppercase hex
        // digits, so mColor 0x80FF8800 gives "#FF8800" and any transparency is lost.
        return String.format("#%06X", (0xFFFFFF & mColor));
    }

    /**
     * Tries to find the corresponding predefined category and returns it if found.
     * @param c AppContext for retrieving resources from
     * @param categoryId id of the category you are looking for
     * @return the category, or null if this QkCategory wasn't found in the predefined set.
     */
    @Nullable
    @SuppressWarnings("WeakerAccess")
    public static QkCategory fromPredefinedWithId(@NonNull Context c, long categoryId){
        QkCategory ret = null;
        // A linear scan over the enum that stops at the first matching id; ids outside the
        // predefined table (1 to 24) leave ret null.
        for(PredefinedQkCategory x : PredefinedQkCategory.values()){
            if(x.mCategoryId == categoryId){
                ret = QkCategory.fromPredefined(c, x);
                break;
            }
        }

        return ret;
    }

    /**
     * The id is not compared, so two categories with different ids but the same color, name and
     * drawables count as equal; TextUtils.equals treats two null names as equal.
     */
    public boolean valueEquals(@Nullable QkCategory other){
        return
                other != null &&

                mColor == other.mColor &&

                TextUtils.equals(this.mName, other.mName) &&

                mCakePieceLbl      == other.mCakePieceLbl &&
                mQuestionCardBack  == other.mQuestionCardBack;
    }

    /**
     * @param categoryId matching category id from materials directory.
     * @param name name of this category
     * @param backgroundColorCode string corresponding to a hex color (e.g. #C0C0C0C0), it has to
     *                            start with '#'.
     */
    public QkCategory(long categoryId, @NonNull String name, @NonNull String backgroundColorCode){
        // -- Only the image resources of the predefined category are used, so no context is needed
        QkCategory qkCategoryWithImagePaths = null;
        for(PredefinedQkCategory x : PredefinedQkCategory.values()){
            if(x.mCategoryId == categoryId){
                // With a null Context the temporary object's color is transparent, which is fine
                // because only its drawable ids are copied below.
                qkCategoryWithImagePaths = QkCategory.fromPredefined(null, x);
                break;
            }
        }
        // An id with no predefined entry falls back to the first category's label drawable and,
        // below, to backsidecard_3_1.
        this.mCakePieceLbl = qkCategoryWithImagePaths == null ? R.drawable.game_cat_name_1 : qkCategoryWithImagePaths.mCakePieceLbl;

        int color;
        try{
            // parseColor accepts forms such as #RRGGBB or #AARRGGBB; an unparseable string throws
            // IllegalArgumentException and the category becomes fully transparent instead of
            // failing.
            color = Color.parseColor(backgroundColorCode);
        }catch(IllegalArgumentException e){
            color = Color.TRANSPARENT;
        }
        this.mColor = color;

        this.mQuestionCardBack = qkCategoryWithImagePaths == null ? R.drawable.backsidecard_3_1 : qkCategoryWithImagePaths.mQuestionCardBack;

        // -- For setting the categoryId col
        this.mCategoryId = categoryId;
        // -- For setting the categoryId col

        this.mName = name;
    }

    /**
     * mName stays null here, so a predefined category gets its name only through setName or the
     * database lookup in getName.
     */
    private QkCategory(int categoryId, int cakePieceLbl, int colorInt, int questionCardBack){
        this.mCakePieceLbl = cakePieceLbl;
        this.mColor = colorInt;
        this.mCategoryId = categoryId;
        this.mQuestionCardBack = questionCardBack;
    }

    @Nullable
    @Contract(pure = true, value = "_, null -> null")
    public static QkCategory fromPredefined(@Nullable Context c, PredefinedQkCategory model){
        // getResources().getColor resolves the enum's color resource and throws
        // Resources.NotFoundException if it is missing; getColorFromPredefinedDefinition catches
        // that case.
        if(model == null)
            return null;
        else
            return new QkCategory(model.mCategoryId, model.mCakePieceLbl, c != null ? c.getResources().getColor(model.mColor) : Color.TRANSPARENT, model.mQuestionCardBack);
    }

    public long getCategoryId() {
        return this.mCategoryId;
    }

    public int getCakePieceLbl() {
        return this.mCakePieceLbl;
    }

    public int getColorFromPredefinedDefinition(@NonNull Context c) {

        int color;

        try{
            // mColor holds a resolved color value, so the color resource of the predefined
            // category with this id is looked up instead.
            QkCategory predefined = fromPredefinedWithId(c, this.mCategoryId);
            // For an id with no predefined entry, the color stored in this instance is returned
            // instead.
            color = predefined != null ? predefined.getColor() : getColor();
        }catch(Resources.NotFoundException e){
            color = getColor(); // -- continue with whatever is stored in the instance.
        }

        return color;
    }

    public int getColor() {
        return mColor;
    }

    public int getQuestionCardBack(){
        return mQuestionCardBack;
    }

    public String getName(@Nullable Context c) {

        // The name is fetched lazily and cached in mName. Each call while the name is still empty
        // opens a new DatabaseHandler, so an empty or null result from the lookup causes another
        // query on the next call. Without a Context, the empty name is returned as is.
        if(TextUtils.isEmpty(this.mName) && c != null) {
            DatabaseHandler db = new DatabaseHandler(c);
            this.mName = db.getLegacyCategoryName(this.mCategoryId);
        }

        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public enum PredefinedQkCategory {

        /**
         * Each entry holds, in order, the id, the cake piece label drawable, a color resource and
         * the card back drawable; ids run 1 to 24 in declaration order.
         */
        TECH(1, R.drawable.game_cat_name_1, R.color.category1, R.drawable.backsidecard_1_1),
        LITTERATUR(2, R.drawable.game_cat_name_2, R.color.category2, R.drawable.backsidecard_2_1),
        FOOD(3, R.drawable.game_cat_name_3, R.color.category3, R.drawable.backsidecard_3_1),
        RELIGON(4, R.drawable.game_cat_name_4, R.color.category4, R.drawable.backsidecard_4_1),
        GEOGRAPHY(5, R.drawable.game_cat_name_5, R.color.category5, R.drawable.backsidecard_5_1),
        HISTORY(6, R.drawable.game_cat_name_6, R.color.category6, R.drawable.backsidecard_6_1),
        SCIENCE(7, R.drawable.game_cat_name_7, R.color.category7, R.drawable.backsidecard_7_1),
        CARTOONS(8, R.drawable.game_cat_name_8, R.color.category8, R.drawable.backsidecard_8_1),
        NATURE(9, R.drawable.game_cat_name_9, R.color.category9, R.drawable.backsidecard_9_1),
        ANATOMY(10, R.drawable.game_cat_name_10, R.color.category10, R.drawable.backsidecard_10_1),
        SPORTS(11, R.drawable.game_cat_name_11, R.color.category11, R.drawable.backsidecard_11_1),
        MUSIC(12, R.drawable.game_cat_name_12, R.color.category12, R.drawable.backsidecard_12_1),
        ECONOMY(13, R.drawable.game_cat_name_13, R.color.category13, R.drawable.backsidecard_13_1),
        VIDEOGAMES(14, R.drawable.game_cat_name_14, R.color.category14, R.drawable.backsidecard_14_1),
        TWENTYFIRSTCENTURY(15, R.drawable.game_cat_name_15, R.color.category15, R.drawable.backsidecard_15_1),
        MOVIES(16, R.drawable.game_cat_name_16, R.color.category16, R.drawable.backsidecard_16_1),
        TV(17, R.drawable.game_cat_name_17, R.color.category17, R.drawable.backsidecard_17_1),
        VEHICLES(18, R.drawable.game_cat_name_18, R.color.category18, R.drawable.backsidecard_18_1),
        ENTERTAINMENT(19, R.drawable.game_cat_name_19, R.color.category19, R.drawable.backsidecard_19_1),
        ART(20, R.drawable.game_cat_name_20, R.color.category20, R.drawable.backsidecard_20_1),
        MIXED(21, R.drawable.game_cat_name_21, R.color.category21, R.drawable.backsidecard_21_1),
        FASHION(22, R.drawable.game_cat_name_22, R.color.category22, R.drawable.backsidecard_22_1),
        LOGOS(23, R.drawable.game_cat_name_23, R.color.category23, R.drawable.backsidecard_23_1),
        CANDY(24, R.drawable.game_cat_name_24, R.color.category24, R.drawable.backsidecard_24_1);

        private int mCategoryId;
        private int mCakePieceLbl;
        private int mColor;
        private int mQuestionCardBack;

        PredefinedQkCategory(int categoryId, int cakePieceLbl, @ColorRes int colorInt, int questionCardBack){
            this.mCakePieceLbl = cakePieceLbl;
            this.mColor = colorInt;
            this.mCategoryId = categoryId;
            this.mQuestionCardBack = questionCardBack;
        }

    }
}
