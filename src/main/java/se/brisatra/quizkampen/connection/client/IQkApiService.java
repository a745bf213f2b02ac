/*
 * Declares the game server's HTTP endpoints for Retrofit, which generates an implementation that
 * turns each method call into a request. Each method returns a Call whose body is read as a
 * JSONObject, so the Retrofit instance that builds this must have a converter for that type;
 * QkCallback is one such Callback. Paths resolve against that instance's base URL. Form endpoints
 * send each @Field as a url-encoded pair, and Retrofit leaves a field out of the body when its
 * argument is null.
 */
package se.brisatra.quizkampen.connection.client;

import com.squareup.okhttp.RequestBody;

import java.util.Map;

import org.json.JSONObject;

import retrofit.Call;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Package-private, so only classes in the client package can refer to it.
 */
interface IQkApiService {
    /**
     * These parameterless calls carry no user data in the request; GET sends no body and these
     * POSTs send an empty one.
     */
    @GET("users/find_suggested_opponents") Call<JSONObject> findSuggestedOpponents();

    @GET("web/categories") Call<JSONObject> getCategories();

    @POST("games/start_bot_game") Call<JSONObject> startNewBotGame();

    @POST("tv/create_tv_user") Call<JSONObject> createTvUser();

    /**
     * Posts the device token as dt and the account id as id, both as form fields.
     */
    @FormUrlEncoded
    @POST("users/current_user_games_f")
    Call<JSONObject> autoLogin(@Field("dt") final String deviceToken,
                               @Field("id") final String accountId);

    @FormUrlEncoded
    @POST("users/promo_code")
    Call<JSONObject> postPromotionalCode(@Field("code") String promoCode);

    /**
     * With encoded set, the suffix is inserted into the path without percent-encoding, so an empty
     * string posts to users/current_user_games and "_f" posts to users/current_user_games_f;
     * Retrofit rejects a null path value.
     */
    @POST("users/current_user_games{reloadSuffix}")
    Call<JSONObject> getActiveGames(@Path(value = "reloadSuffix", encoded = true) String reloadSuffix);

    /**
     * Sends the token together with a caller-supplied device type string.
     */
    @FormUrlEncoded
    @POST("users/add_device_token_android")
    Call<JSONObject> updateRegistrationId(
            @Field("device_token") String deviceToken, @Field("device_type") final String deviceType);

    /**
     * Receipt, data and signature travel as separate plain form fields next to the user id.
     */
    @FormUrlEncoded
    @POST("users/give_premium")
    Call<JSONObject> givePremium(@Field("user_id") final String userId,
                                 @Field("android_receipt") final String andReceipt,
                                 @Field("android_data") final String andData,
                                 @Field("android_signature") final String andSignature);

    /**
     * Sends only the data and signature strings; nothing else identifies the purchase.
     */
    @FormUrlEncoded
    @POST("users/add_coins_android")
    Call<JSONObject> addCoins(@Field("data") final String data,
                              @Field("signature") final String signature);


    @FormUrlEncoded
    @POST("users/find_user")
    Call<JSONObject> searchForUser(@Field("opponent_name") final String opponentName);

    /**
     * The opponent id and mode are both strings, so any numeric mode must be converted by the
     * caller.
     */
    @FormUrlEncoded
    @POST("games/create_game")
    Call<JSONObject> startNewGame(@Field("opponent_id") final String opponentId,
                                  @Field("mode") final String mode);

    /**
     * Like startNewGame but without an opponent id; only the mode is sent.
     */
    @FormUrlEncoded
    @POST("games/start_random_game")
    Call<JSONObject> startNewRandomGame(@Field("mode") final String mode);

    /**
     * Blocking and unblocking send the same blocked_id field to different paths.
     */
    @FormUrlEncoded
    @POST("users/add_blocked")
    Call<JSONObject> addBlockedUser(@Field("blocked_id") final String opponentId);

    @FormUrlEncoded
    @POST("users/remove_blocked")
    Call<JSONObject> removeBlockedUser(@Field("blocked_id") final String opponentId);

    /**
     * All six fields are declared on one call; any passed as null are omitted from the form rather
     * than sent empty.
     */
    @FormUrlEncoded
    @POST("users/update_user")
    Call<JSONObject> updateUserSettings(@Field("name") final String username,
                                        @Field("email") final String email,
                                        @Field("fid") final String fid,
                                        @Field("pwd") final String password,
                                        @Field("token") final String token,
                                        @Field("tagline") final String tagline);

    /**
     * Every value, including lists of answers and flags, must already be serialized into a string
     * by the caller.
     */
    @FormUrlEncoded
    @POST("games/upload_round_answers")
    Call<JSONObject> uploadRound(@Field("answers") final String answerString,
                                 @Field("question_types") final String typeString,
                                 @Field("is_image_question_disabled") final String isImageQuestionDisabled,
                                 @Field("lifelines") final String lifelinesString,
                                 @Field("game_id") final String gameId,
                                 @Field("cat_choice") final String catChoice,
                                 @Field("debug_game") final String debugGame);

    /**
     * All ids go in one gids field rather than as repeated fields.
     */
    @FormUrlEncoded
    @POST("games/short_games")
    Call<JSONObject> getGames(@Field("gids") final String gids);

    /**
     * The suffix follows games with no separator, so an empty suffix posts to games itself and the
     * suffix must carry any slash it needs.
     */
    @FormUrlEncoded
    @POST("games{reloadSuffix}")
    Call<JSONObject> loadGame(@Field("game_id") String gameId,
                              @Path(value = "reloadSuffix", encoded = true) String reloadSuffix);

    @FormUrlEncoded
    @POST("games/give_up")
    Call<JSONObject> giveUpGame(@Field("game_id") String gameId);

    @FormUrlEncoded
    @POST("users/create")
    Call<JSONObject> createUser(@Field("name") String username,
                                @Field("email") String email,
                                @Field("fid") String facebookId,
                                @Field("pwd") String password,
                                @Field("token") String token);

    /**
     * Posts to the same path as loginUsingEmail; the two differ only in sending name or email
     * beside pwd.
     */
    @FormUrlEncoded
    @POST("users/login")
    Call<JSONObject> login(@Field("name") String username,
                           @Field("pwd") String password);

    @FormUrlEncoded
    @POST("users/login")
    Call<JSONObject> loginUsingEmail(@Field("email") String email,
                                     @Field("pwd") String password);

    @FormUrlEncoded
    @POST("users/login_facebook_user")
    Call<JSONObject> loginUsingFacebook(@Field("facebook_id") String facebookUserId,
                                        @Field("token") String token);

    /**
     * Sends only the email; the reply is handled like any other JSON body.
     */
    @FormUrlEncoded
    @POST("users/forgot_pwd")
    Call<JSONObject> resetPassword(@Field("email") String email);


    /**
     * Ten form fields, including the fact and spelling flags, are all sent as strings; null ones
     * are left out.
     */
    @FormUrlEncoded
    @POST("web/report_question")
    Call<JSONObject> reportQuestion(@Field("user_id") String userId,
                                    @Field("user_name") String userName,
                                    @Field("comment") String comment,
                                    @Field("timestamp") String timestamp,
                                    @Field("q_id") String questionId,
                                    @Field("fact") String fact,
                                    @Field("spelling") String spelling,
                                    @Field("cat") String categoryId,
                                    @Field("content") String content,
                                    @Field("type") String type);

    /**
     * Sends only the email address as the single form field.
     */
    @FormUrlEncoded
    @POST("users/request_pin_email")
    Call<JSONObject> requestLoginPin(@Field("email") String emailAddress);

    @GET("stats/my_stats")
    Call<JSONObject> getUserStats();

    @GET("stats/my_game_stats")
    Call<JSONObject> getGameStats();

    /**
     * The top lists differ only by path; each is a parameterless GET.
     */
    @GET("users/top_list_rating")
    Call<JSONObject> getTopList();

    @GET("users/top_list_rating_lifelines")
    Call<JSONObject> getTopListLifelines();

    @GET("users/top_list_writers")
    Call<JSONObject> getWritersTopList();

    @POST("users/remove_facebook_connection")
    Call<JSONObject> removeFacebookId();

    @FormUrlEncoded
    @POST("users/find_users_facebook")
    Call<JSONObject> searchForFacebookUsers(@Field("fids") String facebookIds,
                                            @Field("token") String token);

    /**
     * The accept value is a string, so the caller chooses its encoding of accept versus decline.
     */
    @FormUrlEncoded
    @POST("games/accept")
    Call<JSONObject> processGameRequest(@Field("accept") String processOperation,
                                        @Field("game_id") String gameId);

    /**
     * Adding and removing a friend send the same friend_id field to different paths.
     */
    @FormUrlEncoded
    @POST("users/add_friend")
    Call<JSONObject> addFriend(@Field("friend_id") String opponentId);

    @FormUrlEncoded
    @POST("users/remove_friend")
    Call<JSONObject> removeFriend(@Field("friend_id") String opponentId);

    @FormUrlEncoded
    @POST("users/update_avatar")
    Call<JSONObject> updateAvatarCode(@Field("avatar_code") String avatarCode);

    @Multipart
    @POST("web/write_question")
    Call<JSONObject> postQuestion(@Part("question") String question,
                                  @Part("correct") String correct,
                                  @Part("wrong1") String wrong1,
                                  @Part("wrong2") String wrong2,
                                  @Part("wrong3") String wrong3,
                                  @Part("cat_id") String catId,
                                  @Part("user_name") String username,
                                  @Part("user_id") String userId,
                                  @QkApiWrapper.QuestionType @Part("question_type") String questionType,
                                  @Part("image_type") String mimeType,
                                  @PartMap Map<String, RequestBody> imageMap);

    @GET("crowdquestions/questions")
    Call<JSONObject> getQuestionsToRate();

    /**
     * Every vote value, from stars to the complaint flags and list, must be converted to a string
     * first.
     */
    @FormUrlEncoded
    @POST("crowdquestions/vote")
    Call<JSONObject> postCqmVote(@Field("crowdquestion_id") String crowdQuestionId,
                                 @Field("stars") String numberOfStars,
                                 @Field("time") String timeToRateQuestion,
                                 @Field("answer") String answer,
                                 @Field("complaints") String hasComplaints,
                                 @Field("no_complaints") String complaintsList);

    @GET("crowdquestions/complaint_types")
    Call<JSONObject> getComplaintTypes();

    /**
     * The four question lists page through results the same way, with page sent as a query
     * parameter; a null page leaves the parameter out.
     */
    @GET("crowdquestions/my_unrated_questions")
    Call<JSONObject> getUnratedQuestions(@Query("page") String page);

    @GET("crowdquestions/my_crowd_approved_questions")
    Call<JSONObject> getCrowdApprovedQuestions(@Query("page") String page);

    @GET("crowdquestions/my_editor_approved_questions")
    Call<JSONObject> getEditorApprovedQuestions(@Query("page") String page);

    @GET("crowdquestions/my_declined_questions")
    Call<JSONObject> getDeclinedQuestions(@Query("page") String page);

    /**
     * Sends the game id and message text as form fields.
     */
    @FormUrlEncoded
    @POST("games/send_message")
    Call<JSONObject> postMessage(@Field("game_id") String gameId,
                                 @Field("text") String message);

    /**
     * The messages of the current user's chats, which the chat screen shows.
     */
    @GET("games/messages")
    Call<JSONObject> getMessages();

    /**
     * Sends only the question id under the field name q_id.
     */
    @FormUrlEncoded
    @POST("crowdquestions/cancel_submitted_question")
    Call<JSONObject> cancelSubmittedQuestion(@Field("q_id") String questionId);

    /**
     * The argument goes out under the user_id field name, as in givePremium.
     */
    @FormUrlEncoded
    @POST("users/can_give_premium")
    Call<JSONObject> canGivePremium(@Field("user_id") String facebookId);

    /**
     * A parameterless GET like the stats and top-list calls.
     */
    @GET("users/enterprise_settings")
    Call<JSONObject> getEnterpriseSettings();
}
