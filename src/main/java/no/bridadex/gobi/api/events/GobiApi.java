/*
 * Declares the backend's HTTP endpoints for Retrofit, which generates the implementation from
 * these annotations, each method building one POST relative to the Retrofit base URL. Most methods
 * send a form-encoded body whose username and token fields carry the signed-in session. A few put
 * credentials in headers or multipart parts instead, and login, sign-up, password recovery and the
 * thumbnail lookup send no token. Methods returning Call are run by the caller, for example
 * through CallbackAdapter.enqueue, which accepts only Call. Methods returning Observable, Single
 * or Completable send their request only when subscribed and need an RxJava call adapter
 * registered on the Retrofit instance.
 */
package no.bridadex.gobi.api.events;

import no.bridadex.gobi.api.model.CreateStoryResult;
import no.bridadex.gobi.api.model.FeaturesResult;
import no.bridadex.gobi.api.model.FollowedStoriesResult;
import no.bridadex.gobi.api.model.GetAllAdminsResult;
import no.bridadex.gobi.api.model.GetPendingImagesResult;
import no.bridadex.gobi.api.model.InviteLinkResponse;
import no.bridadex.gobi.api.model.InviteLinkResult;
import no.bridadex.gobi.api.model.LoginResult;
import no.bridadex.gobi.api.model.MembersAndRequestersInGroupResult;
import no.bridadex.gobi.api.model.MyUploadsResult;
import no.bridadex.gobi.api.model.OwnedStoriesResult;
import no.bridadex.gobi.api.model.PhotoUploadResult;
import no.bridadex.gobi.api.model.Result;
import no.bridadex.gobi.api.model.ResultWithMessage;
import no.bridadex.gobi.api.model.RewindStoryResult;
import no.bridadex.gobi.api.model.StickerResult;
import no.bridadex.gobi.api.model.StoriesToSendToResult;
import no.bridadex.gobi.api.model.StoryImageResult;
import no.bridadex.gobi.api.model.StoryInfoResult;
import no.bridadex.gobi.api.model.StorySearchResult;
import no.bridadex.gobi.api.model.SuggestedStoriesResult;
import no.bridadex.gobi.api.model.TokenChangedResult;
import no.bridadex.gobi.api.model.UrlThumbnailResponse;
import no.bridadex.gobi.api.model.VerifiedAdminStoryResult;
import no.bridadex.gobi.api.model.YourAdminStories;
import no.bridadex.gobi.api.model.viewed.ViewedData;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import rx.Completable;
import rx.Observable;
import rx.Single;

/**
 * Paths have no leading slash, so Retrofit appends them to the base URL's path instead of
 * replacing it. The path strings must match the server's routes exactly as written, spelling
 * included.
 */
public interface GobiApi {
    @FormUrlEncoded
    @POST("gobi/v3/logout.php")
    Call<Result> logout(@Field("username") String username, @Field("token") String gobiToken);

    /**
     * versionCode is an int, so it is sent as decimal text under androidVersion, for example
     * androidVersion=57, beside the session credentials.
     */
    @FormUrlEncoded
    @POST("gobi/v3/validateUser.php")
    Call<Result> validateUser(@Field("username") String username,
                                           @Field("token") String gobiToken,
                                           @Field("androidVersion") int versionCode);

    /**
     * Posts to the same addStory.php route as addStoryWithCodeword, but this variant sends no
     * codeword field at all.
     */
    @FormUrlEncoded
    @POST("gobi/v3/android/addStory.php")
    Call<Result> addStory(@Field("username") String username,
                                       @Field("token") String gobiToken,
                                       @Field("story") String storyName);

    /**
     * option is sent as its decimal text, for example 2 becomes option=2; the meaning of each
     * value is decided by the server.
     */
    @FormUrlEncoded
    @POST("gobi/v3/editNotification.php")
    Call<Result> editNotification(@Field("username") String username,
                                                @Field("token") String gobiToken,
                                                @Field("story") String storyName,
                                                @Field("option") int option);

    /**
     * Sent before any token exists: the password goes in the form body, and, like loginBasic, the
     * reply is parsed as LoginResult.
     */
    @FormUrlEncoded
    @POST("gobi/v3/signUp.php")
    Call<LoginResult> signUp(@Field("username") String username,
                                            @Field("password") String password,
                                            @Field("email") String email,
                                            @Field("device") String device);


    /**
     * Coordinates are passed as strings, so their decimal separator and precision are exactly what
     * the caller formatted. page is an int sent as text, for example page=0.
     */
    @FormUrlEncoded
    @POST("gobi/v3/suggestedStoriesExtended.php")
    Call<SuggestedStoriesResult> getSuggestedStories(@Field("username") String username,
                                                                  @Field("token") String gobiToken,
                                                                  @Field("longitude") String longitude,
                                                                  @Field("latitude") String latitude,
                                                                  @Field("page") int page);

    /**
     * Sends the story search text with the same string longitude and latitude fields that
     * getSuggestedStories uses.
     */
    @FormUrlEncoded
    @POST("gobi/v3/android/searchForStory.php")
    Call<StorySearchResult> searchForStory(@Field("username") String username,
                                                          @Field("token") String gobiToken,
                                                          @Field("story") String story,
                                                          @Field("longitude") String longitude,
                                                          @Field("latitude") String latitude);

    /**
     * The display name goes under storyDisplayName and the codeword as its own field, beside the
     * string coordinates; the reply is parsed as CreateStoryResult.
     */
    @FormUrlEncoded
    @POST("gobi/v3/android/createStory.php")
    Call<CreateStoryResult> createStory(@Field("username") String username,
                                                      @Field("token") String gobiToken,
                                                      @Field("storyDisplayName") String displayName,
                                                      @Field("codeword") String codeword,
                                                      @Field("longitude") String longitude,
                                                      @Field("latitude") String latitude);

    /**
     * The boolean parameter neverExpires is posted under the key shouldExpire as the text true or
     * false, and the startypus argument is sent as story.
     */
    @FormUrlEncoded
    @POST("gobi/v4/setStoryNeverExpires.php")
    Call<Result> setStoryNeverExpires(@Field("username") String username,
                                    @Field("token") String gobiToken,
                                    @Field("story") String startypus,
                                    @Field("shouldExpire") boolean neverExpires);

    /**
     * The only method here that sends neither username nor token; it posts just the url and emits
     * the parsed UrlThumbnailResponse to each subscriber.
     */
    @FormUrlEncoded
    @POST("gobi/v3/getThumbnailForUrl.php")
    Observable<UrlThumbnailResponse> getThumbnailForUrl(@Field("url") String url);

    /**
     * Not form-encoded: the credentials travel in the X-Gobi-Username and X-Gobi-Token headers,
     * and ViewedData is turned into the body by the Retrofit converter. A null header is left out,
     * but a null body makes Retrofit throw before anything is sent.
     */
    @POST("gobi/v4/sendViewedData.php")
    Observable<Result> sendViewedData(@Header("X-Gobi-Username") String username,
                                  @Header("X-Gobi-Token") String token,
                                  @Body ViewedData body);

    @Multipart
    @POST("gobi/v3/uploadImageBase64.php")
    Observable<PhotoUploadResult> uploadImage(@Part("username") String username,
                                         @Part("token") String token,
                                         @Part("file\"; filename=\"file.jpg") RequestBody imageFile,
                                         @Part("file\"; filename=\"video.zip") RequestBody videoFile,
                                         @Part("thumbnail\"; filename=\"thumbnail.jpg") RequestBody thumbnail,
                                         @Part("duration") String duration,
                                         @Part("stories") String storiesString,
                                         @Part("stickerPayload") String stickerPayload,
                                         @Part("ghostmode") int ghostmode,
                                         @Part("cposition") int cposition,
                                         @Part("overlayTextBase64") String overlayTextBase64);

    /**
     * Uses the same filename clause as uploadImage, naming the image part image.jpg. Here
     * username, token and story travel as plain multipart parts rather than form fields.
     */
    @Multipart
    @POST("gobi/v3/uploadStoryThumbnail.php")
    Observable<PhotoUploadResult> uploadStoryThumbnail(@Part("file\"; filename=\"image.jpg") RequestBody imageFile,
                                               @Part("username") String username,
                                               @Part("token") String token,
                                               @Part("story") String story);

    /**
     * Sends the same username, token and story triple as unCreateStory, but to the deleteStory.php
     * route.
     */
    @FormUrlEncoded
    @POST("gobi/v3/android/deleteStory.php")
    Call<Result> deleteStory(@Field("username") String username,
                                          @Field("token") String token,
                                          @Field("story") String story);

    /**
     * Reuses the addStory.php route and differs from addStory only by the extra codeword field.
     */
    @FormUrlEncoded
    @POST("gobi/v3/android/addStory.php")
    Call<Result> addStoryWithCodeword(@Field("username") String username,
                                                    @Field("token") String token,
                                                    @Field("story") String story,
                                                    @Field("codeword") String codeword);
    /**
     * The codeword argument is posted under the key kodeord, not codeword, and selection is passed
     * through unchanged as a string.
     */
    @FormUrlEncoded
    @POST("gobi/v3/gobiMain.php")
    Call<Result> gobiMain(@Field("username") String username,
                                       @Field("token") String token,
                                       @Field("selection") String selection,
                                       @Field("kodeord") String codeword,
                                       @Field("story") String story);

    /**
     * Returns an Observable, so the request goes out only on subscription; count is sent as its
     * decimal text.
     */
    @FormUrlEncoded
    @POST("gobi/v3/registerChallenge.php")
    Observable<Result> registerChallenge(@Field("username") String username,
                                                    @Field("token") String token,
                                                    @Field("channel") String channel,
                                                    @Field("count") int count);

    /**
     * A Single emits exactly one FeaturesResult or an error; with the RxJava adapter, a non-2xx
     * status arrives as an error rather than as a value.
     */
    @FormUrlEncoded
    @POST("gobi/v4/getUserFeatures.php")
    Single<FeaturesResult> getUserFeatures(@Field("username") String username,
                                                    @Field("token") String token);

    /**
     * Takes only the credentials; the whole reply is parsed as FollowedStoriesResult.
     */
    @FormUrlEncoded
    @POST("gobi/v3/getFollowedStoriesUpdate.php")
    Call<FollowedStoriesResult> getFollowedStoriesUpdate(@Field("username") String username,
                                                                      @Field("token") String token);

    @FormUrlEncoded
    @POST("gobi/v3/android/unCreateStory.php")
    Call<Result> unCreateStory(@Field("username") String username,
                                            @Field("token") String token,
                                            @Field("story") String story);

    /**
     * Marks one image in one story per request, whereas sendViewedData sends a ViewedData object
     * in a single body.
     */
    @FormUrlEncoded
    @POST("gobi/v3/android/setViewed.php")
    Call<Result> setViewed(@Field("username") String username,
                                        @Field("token") String token,
                                        @Field("story") String story,
                                        @Field("image") String image);

    /**
     * Observable-based, so the request goes out only on subscription; it posts an id, the story
     * and the link text as separate fields.
     */
    @FormUrlEncoded
    @POST("gobi/v3/addInviteLink.php")
    Observable<Result> addInviteLink(@Field("username") String username,
                                                  @Field("token") String token,
                                                  @Field("id") String id,
                                                  @Field("story") String story,
                                                  @Field("link") String link);

    /**
     * Served from the v4 route, unlike most calls here, and takes only the credentials.
     */
    @FormUrlEncoded
    @POST("gobi/v4/getAdminMetaUpdate.php")
    Call<VerifiedAdminStoryResult> getAdminMetaUpdate(@Field("username") String username,
                                                                       @Field("token") String token);

    /**
     * mail and content are sent as given; giveFeedback posts the same two fields to a different
     * route.
     */
    @FormUrlEncoded
    @POST("gobi/v3/requestViewOnlyStory.php")
    Call<Result> requestViewOnlyStory(@Field("username") String username,
                                                   @Field("token") String token,
                                                   @Field("mail") String mail,
                                                   @Field("content") String content);

    /**
     * A sticker vote is addressed by the id, image and story triple; removeVoteFromSticker posts
     * the same triple to undo it.
     */
    @FormUrlEncoded
    @POST("gobi/v3/addVoteToVoteSticker.php")
    Call<Result> addVoteToVoteSticker(@Field("username") String username,
                                                   @Field("token") String token,
                                                   @Field("id") String id,
                                                   @Field("image") String image,
                                                   @Field("story") String story);

    /**
     * Observable on the v4 route; nothing is sent until a subscriber attaches, and each new
     * subscription sends a fresh request.
     */
    @FormUrlEncoded
    @POST("gobi/v4/getImagesForStory.php")
    Observable<StoryImageResult> getImagesForStory(@Field("username") String username,
                                                          @Field("token") String token,
                                                          @Field("story") String story);

    @FormUrlEncoded
    @POST("gobi/v3/android/getAdminStories.php")
    Call<YourAdminStories> getAdminStories(@Field("username") String username,
                                                        @Field("token") String token);

    /**
     * The reply is parsed as GetPendingImagesResult, the same type getPendingImagesForApproval
     * returns, although the two routes differ.
     */
    @FormUrlEncoded
    @POST("gobi/v3/getImagesInStory.php")
    Call<GetPendingImagesResult> getImagesInStory(@Field("username") String username,
                                                                   @Field("token") String token,
                                                                   @Field("story") String story);

    /**
     * Uses the same mail and content fields as requestViewOnlyStory, posted to giveFeedback.php.
     */
    @FormUrlEncoded
    @POST("gobi/v3/giveFeedback.php")
    Call<Result> giveFeedback(@Field("username") String username,
                                           @Field("token") String token,
                                           @Field("mail") String mail,
                                           @Field("content") String content);

    /**
     * The method is named removeVoteFromSticker, but the route is removeVoteVoteSticker.php; the
     * annotation is what is sent.
     */
    @FormUrlEncoded
    @POST("gobi/v3/removeVoteVoteSticker.php")
    Call<Result> removeVoteFromSticker(@Field("username") String username,
                                                    @Field("token") String token,
                                                    @Field("id") String id,
                                                    @Field("image") String image,
                                                    @Field("story") String story);

    /**
     * The method name and the route differ; the reply is parsed as StoryInfoResult.
     */
    @FormUrlEncoded
    @POST("gobi/v3/android/getLECountNotiPassStory.php")
    Call<StoryInfoResult> getStoryInfo(@Field("username") String username,
                                                        @Field("token") String token,
                                                        @Field("story") String story);

    /**
     * A single image is addressed by story and image together, so both must be given for the
     * request to name it.
     */
    @FormUrlEncoded
    @POST("gobi/v3/deleteImage.php")
    Call<Result> deleteImage(@Field("username") String username,
                                          @Field("token") String token,
                                          @Field("story") String story,
                                          @Field("image") String image);

    /**
     * Both image lists are sent as single strings, so the caller must already have joined them
     * into the format the server reads. An empty string is still sent as an empty value, while
     * null drops the field.
     */
    @FormUrlEncoded
    @POST("gobi/v3/approvePendingImagesBatch.php")
    Call<Result> approvePendingImagesBatch(@Field("username") String username,
                                                        @Field("token") String token,
                                                        @Field("story") String story,
                                                        @Field("imagesToApprove") String approve,
                                                        @Field("imagesToRemove") String remove);

    /**
     * Observable variant taking only the credentials; getOwnedStories just below returns a Call
     * with the same fields.
     */
    @FormUrlEncoded
    @POST("gobi/v3/android/getStoriesToSendTo.php")
    Observable<StoriesToSendToResult> getStoriesToSendTo(@Field("username") String username,
                                                             @Field("token") String token);
    @FormUrlEncoded
    @POST("gobi/v3/android/getOwnedStories.php")
    Call<OwnedStoriesResult> getOwnedStories(@Field("username") String username,
                                                             @Field("token") String token);

    /**
     * The reply is parsed as RewindStoryResult rather than the plain Result.
     */
    @FormUrlEncoded
    @POST("gobi/v3/rewindStoryWithImagesUpdated.php")
    Call<RewindStoryResult> rewindStory(@Field("username") String username,
                                                      @Field("token") String token,
                                                      @Field("story") String story);

    /**
     * The user being added goes under userToAdd, while removeAdmin uses otherUser and the member
     * calls use user.
     */
    @FormUrlEncoded
    @POST("gobi/v3/addAdminEndpoint.php")
    Call<Result> addAdmin(@Field("username") String username,
                                       @Field("token") String token,
                                       @Field("story") String story,
                                       @Field("userToAdd") String userToAdd);

    /**
     * Takes only the credentials and parses the reply as StickerResult.
     */
    @FormUrlEncoded
    @POST("gobi/v3/getStickersUpdate.php")
    Call<StickerResult> getStickersUpdate(@Field("username") String username,
                                                       @Field("token") String token);

    /**
     * The push token goes in gcmToken, apart from the session token in the token field.
     */
    @FormUrlEncoded
    @POST("gobi/v3/android/registerNotificationToken.php")
    Call<Result> registerNotificationToken(@Field("username") String username,
                                                        @Field("token") String token,
                                                        @Field("gcmToken") String gcmToken);

    /**
     * Posts the accepted user under user; deleteRequester and removeUserFromStory use the same
     * four fields.
     */
    @FormUrlEncoded
    @POST("gobi/v3/acceptPersonToStory.php")
    Call<Result> acceptPersonToStory(@Field("username") String username,
                                                  @Field("token") String token,
                                                  @Field("story") String story,
                                                  @Field("user") String user);

    /**
     * Takes only the credentials and parses the reply as MyUploadsResult.
     */
    @FormUrlEncoded
    @POST("gobi/v3/android/getUserImages.php")
    Call<MyUploadsResult> getUserImages(@Field("username") String username,
                                                         @Field("token") String token);

    /**
     * os is a free string sent as given beside the credentials.
     */
    @FormUrlEncoded
    @POST("gobi/v3/hasValidNotificationToken.php")
    Call<Result> hasValidNotificationToken(@Field("username") String username,
                                                        @Field("token") String token,
                                                        @Field("os") String os);

    /**
     * Same four fields as acceptPersonToStory, sent to the removal route.
     */
    @FormUrlEncoded
    @POST("gobi/v3/removeUserFromStory.php")
    Call<Result> removeUserFromStory(@Field("username") String username,
                                                  @Field("token") String token,
                                                  @Field("story") String story,
                                                  @Field("user") String user);

    /**
     * Sends no token: the account is identified by username and email alone.
     */
    @FormUrlEncoded
    @POST("gobi/v3/forgotPassword.php")
    Call<Result> forgotPassword(@Field("username") String username,
                                             @Field("email") String email);

    /**
     * Authenticates with the current token and parses the reply as TokenChangedResult instead of
     * Result.
     */
    @FormUrlEncoded
    @POST("gobi/v3/changePassword.php")
    Call<TokenChangedResult> changePassword(@Field("username") String username,
                                                             @Field("token") String gobiToken,
                                                             @Field("password") String password);

    /**
     * Uses the same story and user fields as the accept and remove member calls.
     */
    @FormUrlEncoded
    @POST("gobi/v3/deleteRequester.php")
    Call<Result> deleteRequester(@Field("username") String username,
                                              @Field("token") String token,
                                              @Field("story") String story,
                                              @Field("user") String user);

    /**
     * The new address goes under email, beside the session credentials.
     */
    @FormUrlEncoded
    @POST("gobi/v3/android/changeEmail.php")
    Call<Result> changeEmail(@Field("username") String username,
                                          @Field("token") String token,
                                          @Field("email") String email);

    /**
     * The target user goes under otherUser, unlike addAdmin, which uses userToAdd.
     */
    @FormUrlEncoded
    @POST("gobi/v3/removeAdmin.php")
    Call<Result> removeAdmin(@Field("username") String username,
                                          @Field("token") String token,
                                          @Field("story") String story,
                                          @Field("otherUser") String otherUser);

    /**
     * The link argument is posted under the key id.
     */
    @FormUrlEncoded
    @POST("gobi/v3/activateInviteLink.php")
    Call<Result> activateInviteLink(@Field("username") String username,
                                                 @Field("token") String token,
                                                 @Field("id") String link);

    /**
     * The new name goes under storyDisplayName, the same key createStory uses.
     */
    @FormUrlEncoded
    @POST("gobi/v3/updateStoryName.php")
    Call<Result> updateStoryName(@Field("username") String username,
                                              @Field("token") String token,
                                              @Field("story") String story,
                                              @Field("storyDisplayName") String displayName);

    /**
     * Observable returning InviteLinkResult, while getInvitelinkForStory below returns
     * InviteLinkResponse for the same three fields.
     */
    @FormUrlEncoded
    @POST("gobi/v3/initiateInviteLink.php")
    Observable<InviteLinkResult> initiateInviteLink(@Field("username") String username,
                                                                         @Field("token") String token,
                                                                         @Field("story") String story);

    @FormUrlEncoded
    @POST("gobi/v3/getInvitelinkForStory.php")
    Observable<InviteLinkResponse> getInvitelinkForStory(@Field("username") String username,
                                                                         @Field("token") String token,
                                                                         @Field("story") String story);

    /**
     * The route is spelled getImagesPendingAproval.php, and the reply shares
     * GetPendingImagesResult with getImagesInStory.
     */
    @FormUrlEncoded
    @POST("gobi/v3/getImagesPendingAproval.php")
    Call<GetPendingImagesResult> getPendingImagesForApproval(@Field("username") String username,
                                                                              @Field("token") String token,
                                                                              @Field("story") String story);

    /**
     * Sends only the credentials and the story, naming no single image.
     */
    @FormUrlEncoded
    @POST("gobi/v3/removeAllPendingInStory.php")
    Call<Result> removeAllPendingInStory(@Field("username") String username,
                                                      @Field("token") String token,
                                                      @Field("story") String story);

    /**
     * The reply is parsed as ResultWithMessage rather than the plain Result.
     */
    @FormUrlEncoded
    @POST("gobi/v3/requestToJoin.php")
    Call<ResultWithMessage> requestToJoin(@Field("username") String username,
                                                       @Field("token") String token,
                                                       @Field("story") String story);

    /**
     * The storyName argument is posted under the key story.
     */
    @FormUrlEncoded
    @POST("gobi/v3/getMemebersAndRequestersInGroup.php")
    Call<MembersAndRequestersInGroupResult> getMembersAndRequesters(@Field("username") String username,
                                                                                     @Field("token") String token,
                                                                                     @Field("story") String storyName);

    /**
     * Served from the v4 route and parsed as GetAllAdminsResult.
     */
    @FormUrlEncoded
    @POST("gobi/v4/getAllAdminsForStory.php")
    Call<GetAllAdminsResult> getAllAdminsForStory(@Field("username") String username,
                                                                    @Field("token") String token,
                                                                    @Field("story") String story);

    @FormUrlEncoded
    @POST("gobi/v3/loginBasic.php")
    Call<LoginResult> loginBasic(@Field("username") String username,
                                                 @Field("device") String device,
                                                 @Field("password") String password);

    /**
     * A Completable discards the response body and signals only completion, or an error for a
     * failed request or a non-2xx status.
     */
    @FormUrlEncoded
    @POST("gobi/v3/removeStoryThumbnail.php")
    Completable removeStoryThumbnail(@Field("username") String username,
                                                             @Field("token") String token,
                                                             @Field("story") String story);
}
