/*
 * Declares the app's HTTP contract with its backend as a Retrofit interface: each method binds one
 * verb and path to typed arguments and returns a Call whose body the configured converter parses
 * into the named response type. Retrofit builds an implementation from the annotations, and
 * nothing is sent until the caller executes or enqueues the returned Call; a Call runs once, so a
 * retry needs clone(). Users, posts, stories, live rooms, conversations and messages are addressed
 * by integer ids the caller supplies, in the path, the query or a request body. Kotlin fills any
 * defaulted argument before Retrofit sees the call, so defaults travel as real query values.
 */
package com.alvitra.app

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every path here starts with a slash, so Retrofit resolves it against the host of the base URL
 * and drops any path segment the base URL carries; a base URL ending in an extra segment would not
 * prefix these endpoints.
 */
interface ApiService {

    @GET("/api/health")
    fun checkHealth(): Call<okhttp3.ResponseBody>

    @GET("/api/public/config")
    fun getPublicConfig(): Call<PublicConfigResponse>

    /**
     * Both the header and the client_type query default to the same client tag, so a plain call
     * identifies the client in two places; overriding one argument changes only that channel.
     */
    @GET("/api/visitors/challenge")
    fun getVisitorChallenge(
        @Header("X-Sela-Client") clientHeader: String = "android",
        @retrofit2.http.Query("client_type") clientType: String = "android"
    ): Call<VisitorChallengeResponse>

    /**
     * The required body follows the defaulted header, so a caller who keeps the default must name
     * the argument, as in verifyHumanVisitor(request = r); a lone positional request object would
     * not match the first String parameter.
     */
    @POST("/api/visitors/verify-human")
    fun verifyHumanVisitor(
        @Header("X-Sela-Client") clientHeader: String = "android",
        @Body request: HumanVerifyRequest
    ): Call<HumanVerifyResponse>

    /**
     * Nothing here links this challenge to registerUser; any order between the two calls is kept
     * by the caller.
     */
    @GET("/api/auth/reg-challenge")
    fun getRegisterChallenge(): Call<RegChallengeResponse>

    @POST("/api/register")
    fun registerUser(@Body request: RegisterRequest): Call<RegisterResponse>

    /**
     * Takes and returns the same types as verifyEmail, so one VerifyRequest can be sent to either
     * path; only the URL decides which server flow runs.
     */
    @POST("/api/register/verify-email-login")
    fun verifyEmailLogin(@Body request: VerifyRequest): Call<VerifyResponse>

    @POST("/api/verify-email")
    fun verifyEmail(@Body request: VerifyRequest): Call<VerifyResponse>

    /**
     * Returns BaseResponse, the shared envelope that many write endpoints here parse into when
     * they need no extra fields.
     */
    @POST("/api/resend-verification-code")
    fun resendVerificationCode(@Body request: ResendCodeRequest): Call<BaseResponse>

    @POST("/api/login")
    fun loginUser(@Body request: LoginRequest): Call<LoginResponse>

    @POST("/api/auth/google")
    fun googleAuth(@Body request: GoogleAuthRequest): Call<GoogleAuthResponse>

    @POST("/api/sessions/register")
    fun registerSession(@Body request: SessionRegisterRequest): Call<SessionRegisterResponse>

    /**
     * The owner's id goes in the path, so one call lists the sessions of exactly that user.
     */
    @GET("/api/sessions/{user_id}")
    fun getUserSessions(@Path("user_id") userId: Int): Call<SessionsListResponse>

    /**
     * Session id in the path and owner in the query: revokeSession(7, 3) issues DELETE
     * /api/sessions/7?user_id=3.
     */
    @DELETE("/api/sessions/{session_id}")
    fun revokeSession(
        @Path("session_id") sessionId: Int,
        @Query("user_id") userId: Int
    ): Call<BaseResponse>

    @POST("/api/sessions/logout-others")
    fun logoutOtherSessions(@Query("user_id") userId: Int): Call<BaseResponse>

    @POST("/api/forgot-password")
    fun forgotPassword(@Body request: ForgotPasswordRequest): Call<BaseResponse>

    @POST("/api/reset-password")
    fun resetPassword(@Body request: ResetPasswordRequest): Call<BaseResponse>

    /**
     * Query parameters are appended in declaration order, so searchUsers("ann", 3) builds
     * query=ann&current_user_id=3&limit=20&offset=0; the text is URL-encoded by Retrofit.
     */
    @GET("/api/users/search")
    fun searchUsers(
        @Query("query") query: String,
        @Query("current_user_id") currentUserId: Int,
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0
    ): Call<SearchUsersResponse>

    /**
     * Same signature and response type as getFollowing, differing only in the last path segment;
     * the path id names the list's owner, while current_user_id names the viewer, and the two may
     * differ.
     */
    @GET("/api/users/{user_id}/followers")
    fun getFollowers(
        @Path("user_id") userId: Int,
        @Query("current_user_id") currentUserId: Int,
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0
    ): Call<FollowListResponse>

    @GET("/api/users/{user_id}/following")
    fun getFollowing(
        @Path("user_id") userId: Int,
        @Query("current_user_id") currentUserId: Int,
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0
    ): Call<FollowListResponse>

    /**
     * Uses a smaller default limit of 12, and exclude_ids is one String, so the caller joins any
     * ids into it before the call.
     */
    @GET("/api/users/{user_id}/follow-suggestions")
    fun getFollowSuggestions(
        @Path("user_id") userId: Int,
        @Query("current_user_id") currentUserId: Int,
        @Query("limit") limit: Int = 12,
        @Query("exclude_ids") excludeIds: String = ""
    ): Call<FollowListResponse>

    @retrofit2.http.Multipart
    @POST("/api/user/upload-avatar")
    fun uploadAvatar(
        @Query("user_id") userId: Int,
        @Part file: okhttp3.MultipartBody.Part
    ): Call<UploadAvatarResponse>

    /**
     * Takes only the user id, with no viewer id, unlike getPublicProfile which also sends
     * current_user_id.
     */
    @GET("/api/user/profile/{user_id}")
    fun getUserProfile(@Path("user_id") userId: Int): Call<UserProfileResponse>
    /**
     * Only reports whether a PIN exists; storing one goes through setPin with a request body.
     */
    @GET("/api/user/has-pin/{user_id}")
    fun hasPin(@Path("user_id") userId: Int): Call<HasPinResponse>

    @POST("/api/user/set-pin")
    fun setPin(@Body request: SetPinRequest): Call<BaseResponse>

    /**
     * Returns its own ChangePasswordResponse rather than BaseResponse, so callers parse a
     * different type than the other account mutations.
     */
    @POST("/api/user/change-password")
    fun changeUserPassword(@Body request: ChangePasswordRequest): Call<ChangePasswordResponse>

    @GET("/api/check-username")
    fun checkUsername(
        @Query("username") username: String,
        @Query("exclude_user_id") excludeUserId: Int? = null
    ): Call<UsernameCheckResponse>

    /**
     * Reads and writes share this path and differ by verb: PUT sends a PrivacySettingsRequest, GET
     * returns a PrivacySettingsResponse.
     */
    @PUT("/api/user/privacy/{user_id}")
    fun updatePrivacySettings(
        @Path("user_id") userId: Int,
        @Body request: PrivacySettingsRequest
    ): Call<BaseResponse>

    @GET("/api/user/privacy/{user_id}")
    fun getPrivacySettings(@Path("user_id") userId: Int): Call<PrivacySettingsResponse>

    /**
     * Carries no path or query id, so the request body is the only data this call sends.
     */
    @PUT("/api/user/comment-privacy")
    fun updateCommentPrivacy(@Body request: UpdateCommentPrivacyRequest): Call<BaseResponse>

    /**
     * The path id is the account being followed and the query id is the one following it:
     * followUser(12, 3) sends POST /api/users/12/follow?follower_id=3.
     */
    @POST("/api/users/{following_id}/follow")
    fun followUser(
        @Path("following_id") followingId: Int,
        @Query("follower_id") followerId: Int
    ): Call<BaseResponse>

    /**
     * Same path and arguments as followUser; the DELETE verb alone selects the reverse action, so
     * swapping the two arguments targets the wrong pair.
     */
    @DELETE("/api/users/{following_id}/follow")
    fun unfollowUser(
        @Path("following_id") followingId: Int,
        @Query("follower_id") followerId: Int
    ): Call<BaseResponse>

    /**
     * POST and the DELETE below share this path, with the target in the path and the acting user
     * in the query.
     */
    @POST("/api/users/{target_id}/not-interested")
    fun markNotInterested(
        @Path("target_id") targetId: Int,
        @Query("user_id") userId: Int
    ): Call<BaseResponse>

    @retrofit2.http.DELETE("/api/users/{target_id}/not-interested")
    fun unmarkNotInterested(
        @Path("target_id") targetId: Int,
        @Query("user_id") userId: Int
    ): Call<BaseResponse>

    /**
     * Parses into UploadAvatarResponse, the same type as uploadAvatar, so both image uploads are
     * read with one response shape.
     */
    @retrofit2.http.Multipart
    @POST("/api/user/upload-cover")
    fun uploadCover(
        @Query("user_id") userId: Int,
        @Part file: okhttp3.MultipartBody.Part
    ): Call<UploadAvatarResponse>

    /**
     * Avatar and cover removal take only the user id in the path and send no body.
     */
    @retrofit2.http.DELETE("/api/user/avatar/{user_id}")
    fun deleteAvatar(@Path("user_id") userId: Int): Call<BaseResponse>

    @retrofit2.http.DELETE("/api/user/cover/{user_id}")
    fun deleteCover(@Path("user_id") userId: Int): Call<BaseResponse>

    /**
     * target_id selects whose profile to load and current_user_id identifies the viewer; both are
     * required ints.
     */
    @GET("/api/users/{target_id}/profile")
    fun getPublicProfile(
        @Path("target_id") targetId: Int,
        @Query("current_user_id") currentUserId: Int
    ): Call<PublicProfileResponse>

    /**
     * Pages with limit and offset, both sent even at their defaults of 20 and 0.
     */
    @GET("/api/users/{target_id}/posts")
    fun getUserPosts(
        @Path("target_id") targetId: Int,
        @Query("current_user_id") currentUserId: Int,
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0
    ): Call<UserPostsResponse>

    @GET("/api/wallet/{user_id}")
    fun getWallet(@Path("user_id") userId: Int): Call<WalletResponse>

    /**
     * Differs from getWallet only by the extra all segment and the response type it parses into.
     */
    @GET("/api/wallet/all/{user_id}")
    fun getAllWallets(@Path("user_id") userId: Int): Call<AllWalletsResponse>

    @GET("/api/currencies")
    fun getCurrencies(): Call<CurrenciesResponse>

    @GET("/api/payment-methods")
    fun getPaymentMethods(): Call<PaymentMethodsResponse>

    @retrofit2.http.GET("/api/points/rates")
    fun getPointsRates(): Call<PointsRatesResponse>

    /**
     * Parses into LiveGiftsResponse, the same type getLiveGifts returns, though the path is under
     * the points API.
     */
    @retrofit2.http.GET("/api/points/gifts")
    fun getSupportGifts(): Call<LiveGiftsResponse>

    @retrofit2.http.GET("/api/points/settings")
    fun getPointsSettings(): Call<PointsSettingsResponse>

    /**
     * The amount goes in the query as Double's string form, so 12.5 becomes sc_amount=12.5 but
     * 1.0E7 is written in exponent form; the rest of the purchase travels in the body.
     */
    @retrofit2.http.POST("/api/points/buy")
    fun buyPoints(
        @Query("user_id") userId: Int,
        @Query("sc_amount") scAmount: Double,
        @Body request: BuyPointsRequest
    ): Call<BaseResponse>

    /**
     * Mirrors buyPoints: user and amount in the query, details in a SellPointsRequest body.
     */
    @retrofit2.http.POST("/api/points/sell")
    fun sellPoints(
        @Query("user_id") userId: Int,
        @Query("sc_amount") scAmount: Double,
        @Body request: SellPointsRequest
    ): Call<BaseResponse>

    /**
     * Every field for a support payment is inside the body; no id appears in the path or query.
     */
    @retrofit2.http.POST("/api/points/support")
    fun supportUser(@Body request: SupportRequest): Call<BaseResponse>

    @GET("/api/points/wallet/{user_id}")
    fun getPointsWallet(@Path("user_id") userId: Int): Call<PointsWalletResponse>

    @GET("/api/points/transactions/{user_id}")
    fun getPointsTransactions(@Path("user_id") userId: Int): Call<PointsTransactionsResponse>

    /**
     * The three transfer calls differ only in path and request type and all parse into
     * BaseResponse, so the chosen method decides which server flow runs.
     */
    @POST("/api/wallet/transfer-by-id")
    fun transferById(@Body request: TransferByIdRequest): Call<BaseResponse>

    @POST("/api/wallet/transfer-secure")
    fun transferSecure(@Body request: TransferSecureRequest): Call<BaseResponse>

    @POST("/api/wallet/transfer")
    fun transferFunds(@Body request: TransferRequest): Call<BaseResponse>

    @GET("/api/topup/my-requests/{user_id}")
    fun getMyTopupRequests(@Path("user_id") userId: Int): Call<TopupRequestsListResponse>

    /**
     * The default limit is 100, larger than the other list calls here.
     */
    @GET("/api/invoices/{user_id}")
    fun getUserInvoices(
        @Path("user_id") userId: Int,
        @Query("limit") limit: Int = 100,
        @Query("offset") offset: Int = 0
    ): Call<InvoicesResponse>

    /**
     * Invoice id in the path and owner in the query, the same pattern used for transactions below.
     */
    @DELETE("/api/invoices/{invoice_id}")
    fun deleteInvoice(
        @Path("invoice_id") invoiceId: Int,
        @Query("user_id") userId: Int
    ): Call<BaseResponse>

    @DELETE("/api/transactions/{transaction_id}")
    fun deleteTransaction(
        @Path("transaction_id") transactionId: Int,
        @Query("user_id") userId: Int
    ): Call<BaseResponse>

    @POST("/api/topup/request")
    fun createTopupRequest(@Body request: TopupRequestRequest): Call<TopupRequestResponse>

    /**
     * Sends only the file part, with no user id in the path, query or form.
     */
    @retrofit2.http.Multipart
    @POST("/api/topup/upload-receipt")
    fun uploadReceipt(@Part file: okhttp3.MultipartBody.Part): Call<UploadReceiptResponse>

    @GET("/api/wallet/{user_id}/transactions")
    fun getTransactions(
        @Path("user_id") userId: Int,
        @Query("limit") limit: Int = 50,
        @Query("offset") offset: Int = 0
    ): Call<TransactionsResponse>

    /**
     * Notifications page by after_id instead of offset; getNotifications(3) sends
     * limit=50&after_id=0&unread_only=false, and the Boolean is written as the literal true or
     * false.
     */
    @GET("/api/notifications/{user_id}")
    fun getNotifications(
        @Path("user_id") userId: Int,
        @Query("limit") limit: Int = 50,
        @Query("after_id") afterId: Int = 0,
        @Query("unread_only") unreadOnly: Boolean = false
    ): Call<NotificationsResponse>

    /**
     * Parses into UnreadCountResponse, the type shared with the message and chat unread counters.
     */
    @GET("/api/notifications/{user_id}/unread-count")
    fun getUnreadNotificationsCount(@Path("user_id") userId: Int): Call<UnreadCountResponse>

    /**
     * Bodyless POST; the path id alone selects whose notifications are marked.
     */
    @POST("/api/notifications/{user_id}/mark-all-read")
    fun markAllNotificationsRead(@Path("user_id") userId: Int): Call<BaseResponse>

    @DELETE("/api/notifications/{notification_id}")
    fun deleteNotification(
        @Path("notification_id") notificationId: Int,
        @Query("user_id") userId: Int
    ): Call<BaseResponse>

    /**
     * Belongs to the messages API, which is separate from the /api/chat conversation calls further
     * down and uses its own request and response types.
     */
    @POST("/api/messages/send")
    fun sendMessage(@Body request: SendMessageRequest): Call<SendMessageResponse>

    /**
     * Sends a limit but no offset, so it cannot page past the first batch the server returns.
     */
    @GET("/api/messages/{user_id}")
    fun getMessages(
        @Path("user_id") userId: Int,
        @Query("limit") limit: Int = 50
    ): Call<MessagesResponse>

    @GET("/api/messages/{user_id}/unread-count")
    fun getUnreadMessagesCount(@Path("user_id") userId: Int): Call<UnreadCountResponse>

    @POST("/api/messages/{user_id}/mark-all-read")
    fun markAllMessagesRead(@Path("user_id") userId: Int): Call<BaseResponse>

    @DELETE("/api/messages/{message_id}")
    fun deleteMessage(
        @Path("message_id") messageId: Int,
        @Query("user_id") userId: Int
    ): Call<BaseResponse>

    @GET("/api/categories")
    fun getCategories(): Call<CategoriesResponse>

    /**
     * start_post_id is sent alongside limit and offset, and its default of 0 is sent like any
     * other value.
     */
    @GET("/api/videos/feed")
    fun getVideosFeed(
        @Query("user_id") userId: Int,
        @Query("start_post_id") startPostId: Int = 0,
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0
    ): Call<PostsResponse>

    /**
     * Views are posted in one RecordViewsRequest body and answered with a RecordViewsResponse.
     */
    @POST("/api/posts/views")
    fun recordPostViews(@Body request: RecordViewsRequest): Call<RecordViewsResponse>

    /**
     * With only a user id, getPosts(3) sends user_id=3&limit=15&offset=0&sort=newest; category_id
     * stays out of the URL until a non-null value is passed.
     */
    @GET("/api/posts")
    fun getPosts(
        @Query("user_id") userId: Int,
        @Query("limit") limit: Int = 15,
        @Query("offset") offset: Int = 0,
        @Query("sort") sort: String = "newest",
        @Query("category_id") categoryId: Int? = null
    ): Call<PostsResponse>

    /**
     * Each filter left null is dropped, so searchPosts(3, city = "Ames") sends only user_id, city,
     * limit and offset.
     */
    @GET("/api/posts/search")
    fun searchPosts(
        @Query("user_id") userId: Int,
        @Query("query") query: String? = null,
        @Query("category_id") categoryId: Int? = null,
        @Query("country") country: String? = null,
        @Query("city") city: String? = null,
        @Query("district") district: String? = null,
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0
    ): Call<PostsResponse>

    /**
     * The viewer id is required here, while getCommentDetails below takes only the comment id.
     */
    @GET("/api/posts/{post_id}")
    fun getPostDetails(
        @Path("post_id") postId: Int,
        @Query("user_id") userId: Int
    ): Call<PostDetailsResponse>

    /**
     * The mute status check, the POST and the DELETE all share the post id in the path and the
     * user id in the query.
     */
    @GET("/api/posts/{post_id}/is-muted")
    fun isPostMuted(
        @Path("post_id") postId: Int,
        @Query("user_id") userId: Int
    ): Call<MuteStatusResponse>

    @POST("/api/posts/{post_id}/mute")
    fun mutePost(
        @Path("post_id") postId: Int,
        @Query("user_id") userId: Int
    ): Call<BaseResponse>

    @retrofit2.http.DELETE("/api/posts/{post_id}/mute")
    fun unmutePost(
        @Path("post_id") postId: Int,
        @Query("user_id") userId: Int
    ): Call<BaseResponse>

    /**
     * The user_id default of 0 is still sent, as user_id=0, when the caller passes nothing.
     */
    @GET("/api/posts/{post_id}/comments")
    fun getComments(
        @Path("post_id") postId: Int,
        @Query("user_id") userId: Int = 0
    ): Call<CommentsResponse>

    @GET("/api/comments/{comment_id}")
    fun getCommentDetails(
        @Path("comment_id") commentId: Int
    ): Call<SingleCommentResponse>

    /**
     * Post and comment likes parse into StoryLikesListResponse, the same type as the story likes
     * list.
     */
    @GET("/api/posts/{post_id}/likes")
    fun getPostLikes(
        @Path("post_id") postId: Int,
        @Query("user_id") userId: Int,
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0
    ): Call<StoryLikesListResponse>

    @GET("/api/comments/{comment_id}/likes")
    fun getCommentLikes(
        @Path("comment_id") commentId: Int,
        @Query("user_id") userId: Int,
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0
    ): Call<StoryLikesListResponse>

    /**
     * Edits go through PUT with an edit suffix, while the plain post path below is used for
     * delete.
     */
    @retrofit2.http.PUT("/api/posts/{post_id}/edit")
    fun editPost(
        @Path("post_id") postId: Int,
        @Body request: EditPostRequest
    ): Call<BaseResponse>

    @retrofit2.http.PUT("/api/comments/{comment_id}/edit")
    fun editComment(
        @Path("comment_id") commentId: Int,
        @Body request: EditCommentRequest
    ): Call<BaseResponse>

    @POST("/api/posts/{post_id}/comments")
    fun addComment(
        @Path("post_id") postId: Int,
        @Body request: AddCommentRequest
    ): Call<BaseResponse>

    /**
     * A reply is addressed by the parent comment id only; no post id appears in the path.
     */
    @POST("/api/comments/{comment_id}/reply")
    fun replyComment(
        @Path("comment_id") commentId: Int,
        @Body request: ReplyCommentRequest
    ): Call<BaseResponse>

    /**
     * Returns ReactCommentResponse rather than BaseResponse, so the caller gets a typed result
     * after reacting.
     */
    @POST("/api/comments/{comment_id}/react")
    fun reactToComment(
        @Path("comment_id") commentId: Int,
        @Body request: ReactCommentRequest
    ): Call<ReactCommentResponse>

    /**
     * Hide uses POST and delete uses DELETE on related paths, each with the acting user in the
     * query.
     */
    @POST("/api/comments/{comment_id}/hide")
    fun hideComment(
        @Path("comment_id") commentId: Int,
        @Query("user_id") userId: Int
    ): Call<BaseResponse>

    @retrofit2.http.DELETE("/api/comments/{comment_id}")
    fun deleteComment(
        @Path("comment_id") commentId: Int,
        @Query("user_id") userId: Int
    ): Call<BaseResponse>

    /**
     * A single POST with a LikeRequest body; this interface has no DELETE for post likes.
     */
    @POST("/api/posts/{post_id}/like")
    fun toggleLike(
        @Path("post_id") postId: Int,
        @Body request: LikeRequest
    ): Call<LikeResponse>

    @POST("/api/posts/{post_id}/report")
    fun reportPost(
        @Path("post_id") postId: Int,
        @Body request: ReportRequest
    ): Call<BaseResponse>

    /**
     * User reports send a ReportUserRequest, a different type from the ReportRequest used for
     * posts.
     */
    @POST("/api/users/{reported_id}/report")
    fun reportUserProfile(
        @Path("reported_id") reportedId: Int,
        @Body request: ReportUserRequest
    ): Call<BaseResponse>

    @retrofit2.http.POST("/api/stories")
    fun createStory(@Body request: StoryCreateRequest): Call<StoryCreateResponse>

    /**
     * Story media uploads put the user id in the query; the post and chat uploads below send the
     * file part alone.
     */
    @retrofit2.http.Multipart
    @POST("/api/stories/upload-image")
    fun uploadStoryImage(
        @retrofit2.http.Query("user_id") userId: Int,
        @Part file: okhttp3.MultipartBody.Part
    ): Call<UploadImageResponse>

    @retrofit2.http.Multipart
    @POST("/api/stories/upload-video")
    fun uploadStoryVideo(
        @retrofit2.http.Query("user_id") userId: Int,
        @Part file: okhttp3.MultipartBody.Part
    ): Call<UploadVideoResponse>

    /**
     * limit is nullable and defaults to null, so unlike the other lists the feed sends no limit
     * unless one is given; offset is still sent as 0.
     */
    @GET("/api/stories/feed")
    fun getStoriesFeed(
        @Query("user_id") userId: Int,
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int = 0
    ): Call<StoriesFeedResponse>

    @GET("/api/stories/settings")
    fun getStorySettings(): Call<StorySettingsResponse>

    @GET("/api/stories/item/{story_id}")
    fun getStoryById(
        @Path("story_id") storyId: Int,
        @Query("user_id") userId: Int
    ): Call<StorySingleResponse>

    /**
     * Story likes use POST with a StoryLikeRequest body and return StoryLikeResponse.
     */
    @POST("/api/stories/{story_id}/like")
    fun toggleStoryLike(
        @Path("story_id") storyId: Int,
        @Body request: StoryLikeRequest
    ): Call<StoryLikeResponse>

    @GET("/api/stories/{story_id}/likes")
    fun getStoryLikes(
        @Path("story_id") storyId: Int,
        @Query("user_id") userId: Int,
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0
    ): Call<StoryLikesListResponse>

    /**
     * Views and comments are fetched with the story id in the path and the viewer in the query.
     */
    @GET("/api/stories/{story_id}/views")
    fun getStoryViews(
        @Path("story_id") storyId: Int,
        @Query("user_id") userId: Int
    ): Call<StoryViewsListResponse>

    @GET("/api/stories/{story_id}/comments")
    fun getStoryComments(
        @Path("story_id") storyId: Int,
        @Query("user_id") userId: Int
    ): Call<StoryCommentsResponse>

    /**
     * Adding a comment returns StoryCommentAddResponse, distinct from the list type returned by
     * the GET above.
     */
    @POST("/api/stories/{story_id}/comments")
    fun addStoryComment(
        @Path("story_id") storyId: Int,
        @Body request: StoryCommentRequest
    ): Call<StoryCommentAddResponse>

    @retrofit2.http.DELETE("/api/stories/{story_id}")
    fun deleteStory(
        @Path("story_id") storyId: Int,
        @Query("user_id") userId: Int
    ): Call<BaseResponse>

    /**
     * The story comment id is routed under /api/stories/comments, not the post comment path.
     */
    @retrofit2.http.DELETE("/api/stories/comments/{comment_id}")
    fun deleteStoryComment(
        @Path("comment_id") commentId: Int,
        @Query("user_id") userId: Int
    ): Call<BaseResponse>

    /**
     * A view is recorded with POST and a StoryViewRequest body, returning StoryViewResponse.
     */
    @POST("/api/stories/{story_id}/view")
    fun viewStory(
        @Path("story_id") storyId: Int,
        @Body request: StoryViewRequest
    ): Call<StoryViewResponse>

    @POST("/api/stories/{story_id}/report")
    fun reportStory(
        @Path("story_id") storyId: Int,
        @Body request: StoryReportRequest
    ): Call<BaseResponse>

    /**
     * Live room reports use the room id in the path and a LiveReportRequest body.
     */
    @POST("/api/live/rooms/{room_id}/report")
    fun reportLiveRoom(
        @Path("room_id") roomId: Int,
        @Body request: LiveReportRequest
    ): Call<BaseResponse>

    /**
     * The user id is a required query, so this list is fetched per viewer.
     */
    @GET("/api/live/rooms")
    fun getLiveRooms(@Query("user_id") userId: Int): Call<LiveRoomsResponse>

    @POST("/api/live/rooms")
    fun createLiveRoom(@Body request: CreateLiveRoomRequest): Call<CreateLiveRoomResponse>

    @GET("/api/live/rooms/{room_id}")
    fun getLiveRoomDetails(
        @Path("room_id") roomId: Int,
        @Query("user_id") userId: Int
    ): Call<LiveRoomDetailsResponse>

    /**
     * Updates use PUT on the same path that GET reads for details.
     */
    @PUT("/api/live/rooms/{room_id}")
    fun updateLiveRoom(
        @Path("room_id") roomId: Int,
        @Body request: UpdateLiveRoomRequest
    ): Call<BaseResponse>

    @GET("/api/live/gifts")
    fun getLiveGifts(): Call<LiveGiftsResponse>

    /**
     * Join, leave, end, hand and comment like send the user id inside a LiveUserIdRequest body
     * rather than as a query parameter.
     */
    @POST("/api/live/rooms/{room_id}/join")
    fun joinLiveRoom(
        @Path("room_id") roomId: Int,
        @Body request: LiveUserIdRequest
    ): Call<LiveJoinResponse>

    @POST("/api/live/rooms/{room_id}/leave")
    fun leaveLiveRoom(
        @Path("room_id") roomId: Int,
        @Body request: LiveUserIdRequest
    ): Call<BaseResponse>

    @POST("/api/live/rooms/{room_id}/end")
    fun endLiveRoom(
        @Path("room_id") roomId: Int,
        @Body request: LiveUserIdRequest
    ): Call<BaseResponse>

    @POST("/api/live/rooms/{room_id}/comments")
    fun postLiveComment(
        @Path("room_id") roomId: Int,
        @Body request: LiveCommentRequest
    ): Call<LiveCommentAddResponse>

    /**
     * The user id is a named form part next to the file, not a query; the caller wraps it as a
     * RequestBody, for example "7".toRequestBody(null), and Retrofit writes it as form-data named
     * user_id.
     */
    @Multipart
    @POST("/api/live/rooms/{room_id}/upload-comment-image")
    fun uploadLiveCommentImage(
        @Path("room_id") roomId: Int,
        @Part("user_id") userId: RequestBody,
        @Part file: MultipartBody.Part
    ): Call<LiveUploadImageResponse>

    @POST("/api/live/rooms/{room_id}/support")
    fun supportInLiveRoom(
        @Path("room_id") roomId: Int,
        @Body request: LiveSupportRequest
    ): Call<LiveSupportResponse>

    @POST("/api/live/rooms/{room_id}/hand")
    fun toggleLiveHand(
        @Path("room_id") roomId: Int,
        @Body request: LiveUserIdRequest
    ): Call<LiveHandResponse>

    /**
     * Moderation actions are carried in a LiveModerateRequest body and return
     * LiveModerateResponse.
     */
    @POST("/api/live/rooms/{room_id}/moderate")
    fun moderateLiveRoom(
        @Path("room_id") roomId: Int,
        @Body request: LiveModerateRequest
    ): Call<LiveModerateResponse>

    /**
     * Takes the room id in the path and a LiveRelayFallbackRequest body, returning
     * LiveRelayFallbackResponse.
     */
    @POST("/api/live/rooms/{room_id}/relay-fallback")
    fun relayFallbackLiveRoom(
        @Path("room_id") roomId: Int,
        @Body request: LiveRelayFallbackRequest
    ): Call<LiveRelayFallbackResponse>

    /**
     * Deleting a live comment uses only the comment id in the path plus the acting user in the
     * query.
     */
    @DELETE("/api/live/comments/{comment_id}")
    fun deleteLiveComment(
        @Path("comment_id") commentId: Int,
        @Query("user_id") userId: Int
    ): Call<BaseResponse>

    @POST("/api/live/comments/{comment_id}/like")
    fun likeLiveComment(
        @Path("comment_id") commentId: Int,
        @Body request: LiveUserIdRequest
    ): Call<LiveCommentLikeResponse>

    @POST("/api/chat/start")
    fun startChat(@Body request: StartChatRequest): Call<StartChatResponse>

    @GET("/api/chat/list/{user_id}")
    fun listConversations(@Path("user_id") userId: Int): Call<ChatListResponse>

    /**
     * Pages with limit 50 and offset 0 by default, with the viewer in the query.
     */
    @GET("/api/chat/{conv_id}/messages")
    fun getChatMessages(
        @Path("conv_id") convId: Int,
        @Query("user_id") userId: Int,
        @Query("limit") limit: Int = 50,
        @Query("offset") offset: Int = 0
    ): Call<ChatMessagesResponse>

    /**
     * Bodyless POST; accept is sent as a literal true or false in the query and decides the
     * response to the conversation.
     */
    @POST("/api/chat/{conv_id}/respond")
    fun respondChat(
        @Path("conv_id") convId: Int,
        @Query("user_id") userId: Int,
        @Query("accept") accept: Boolean
    ): Call<BaseResponse>

    @POST("/api/chat/{conv_id}/messages/send")
    fun sendChatMessage(
        @Path("conv_id") convId: Int,
        @Body request: SendChatMessageRequest
    ): Call<SendChatMessageResponse>

    /**
     * Both ids are path segments here, whereas getChatStatus puts the user id in the query.
     */
    @GET("/api/chat/{conv_id}/permissions/{user_id}")
    fun getChatPermissions(
        @Path("conv_id") convId: Int,
        @Path("user_id") userId: Int
    ): Call<ChatPermissionsResponse>

    @retrofit2.http.PUT("/api/chat/{conv_id}/permissions")
    fun updateChatPermissions(
        @Path("conv_id") convId: Int,
        @Body request: ChatPermissionsRequest
    ): Call<BaseResponse>

    /**
     * Deleting a conversation sends the acting user in the query.
     */
    @retrofit2.http.DELETE("/api/chat/{conv_id}")
    fun deleteChat(
        @Path("conv_id") convId: Int,
        @Query("user_id") userId: Int
    ): Call<BaseResponse>

    @GET("/api/chat/{conv_id}/status")
    fun getChatStatus(
        @Path("conv_id") convId: Int,
        @Query("user_id") userId: Int
    ): Call<ChatStatusResponse>

    /**
     * Chat blocking and the /api/users block calls below take the same arguments on different
     * paths; calling one does not call the other.
     */
    @POST("/api/chat/block/{blocked_id}")
    fun blockChatUser(
        @Path("blocked_id") blockedId: Int,
        @Query("blocker_id") blockerId: Int
    ): Call<BaseResponse>

    @retrofit2.http.DELETE("/api/chat/block/{blocked_id}")
    fun unblockChatUser(
        @Path("blocked_id") blockedId: Int,
        @Query("blocker_id") blockerId: Int
    ): Call<BaseResponse>

    @GET("/api/chat/blocked-list/{user_id}")
    fun getBlockedUsers(@Path("user_id") userId: Int): Call<BlockedListResponse>

    @POST("/api/users/{blocked_id}/block")
    fun blockUserGlobal(
        @Path("blocked_id") blockedId: Int,
        @Query("blocker_id") blockerId: Int
    ): Call<BaseResponse>

    @retrofit2.http.DELETE("/api/users/{blocked_id}/block")
    fun unblockUserGlobal(
        @Path("blocked_id") blockedId: Int,
        @Query("blocker_id") blockerId: Int
    ): Call<BaseResponse>

    @GET("/api/users/{user_id}/blocked-list")
    fun getGlobalBlockedUsers(@Path("user_id") userId: Int): Call<BlockedListResponse>

    /**
     * One POST carries the on or off flag as block=true or block=false; getBlockAllStatus reads
     * the stored state back.
     */
    @POST("/api/user/block-all-chat")
    fun toggleBlockAllChat(
        @Query("user_id") userId: Int,
        @Query("block") block: Boolean
    ): Call<BaseResponse>

    @retrofit2.http.GET("/api/user/block-all-chat/{user_id}")
    fun getBlockAllStatus(@Path("user_id") userId: Int): Call<BlockAllChatResponse>

    @PUT("/api/user/display-name")
    fun updateDisplayName(@Body request: UpdateDisplayNameRequest): Call<BaseResponse>

    /**
     * createPost returns CreatePostResponse; the post media uploads below send the file part
     * alone, without a user id.
     */
    @POST("/api/posts")
    fun createPost(@Body request: CreatePostRequest): Call<CreatePostResponse>

    @Multipart
    @POST("/api/posts/upload-image")
    fun uploadPostImage(@Part file: MultipartBody.Part): Call<UploadImageResponse>

    @Multipart
    @POST("/api/posts/upload-video")
    fun uploadPostVideo(@Part file: MultipartBody.Part): Call<UploadVideoResponse>

    /**
     * Sharing uses POST with a SharePostRequest body and returns SharePostResponse.
     */
    @POST("/api/posts/{post_id}/share")
    fun sharePost(
        @Path("post_id") postId: Int,
        @Body request: SharePostRequest
    ): Call<SharePostResponse>

    @DELETE("/api/posts/{post_id}")
    fun deletePost(
        @Path("post_id") postId: Int,
        @Query("user_id") userId: Int
    ): Call<BaseResponse>

    /**
     * Despite its general name, this upload targets the chat image path.
     */
    @Multipart
    @POST("/api/chat/upload-image")
    fun uploadImage(@Part file: MultipartBody.Part): Call<UploadImageResponse>

    @Multipart
    @POST("/api/chat/upload-video")
    fun uploadChatVideo(@Part file: MultipartBody.Part): Call<UploadVideoResponse>

    @Multipart
    @retrofit2.http.POST("/api/chat/upload-audio")
    fun uploadChatAudio(@Part file: MultipartBody.Part): Call<UploadAudioResponse>

    /**
     * Parses into UnreadCountResponse, like the notification and message counters.
     */
    @GET("/api/chat/unread-total/{user_id}")
    fun getTotalUnreadChats(@Path("user_id") userId: Int): Call<UnreadCountResponse>

    /**
     * The admin chat calls put the user id in the path, and sending, reading and cancelling use
     * separate endpoints.
     */
    @POST("/api/admin-chat/{user_id}/request-contact")
    fun requestAdminContact(
        @Path("user_id") userId: Int,
        @Body request: AdminChatContactRequest
    ): Call<AdminChatContactResponse>

    @POST("/api/admin-chat/{user_id}/send")
    fun sendAdminChatMessage(
        @Path("user_id") userId: Int,
        @Body request: AdminChatSendRequest
    ): Call<AdminChatSendResponse>

    /**
     * The default limit of 120 is sent when the caller passes none.
     */
    @GET("/api/admin-chat/{user_id}")
    fun getAdminChatThread(
        @Path("user_id") userId: Int,
        @retrofit2.http.Query("limit") limit: Int = 120
    ): Call<AdminChatThreadResponse>

    @POST("/api/admin-chat/{user_id}/read")
    fun markAdminChatRead(@Path("user_id") userId: Int): Call<BaseResponse>

    @GET("/api/admin-chat/{user_id}/unread-count")
    fun getAdminChatUnreadCount(@Path("user_id") userId: Int): Call<AdminChatUnreadResponse>

    @retrofit2.http.DELETE("/api/admin-chat/messages/{msg_id}")
    fun deleteAdminChatMessage(
        @Path("msg_id") msgId: Int,
        @Query("user_id") userId: Int
    ): Call<BaseResponse>

    /**
     * Editing parses into AdminChatSendResponse, the same type as sending a new admin chat
     * message.
     */
    @retrofit2.http.PUT("/api/admin-chat/messages/{msg_id}")
    fun editAdminChatMessage(
        @Path("msg_id") msgId: Int,
        @Body request: AdminChatEditRequest
    ): Call<AdminChatSendResponse>

    @POST("/api/admin-chat/{user_id}/cancel-contact")
    fun cancelAdminContact(@Path("user_id") userId: Int): Call<AdminChatCancelResponse>

    /**
     * Replies to admin messages go under /api/admin-messages, a different path prefix from the
     * admin chat thread.
     */
    @POST("/api/admin-messages/{msg_id}/reply")
    fun replyAdminMessage(
        @Path("msg_id") msgId: Int,
        @Body request: AdminMessageReplyRequest
    ): Call<AdminMessageReplyResponse>

    @GET("/api/admin-messages/{msg_id}")
    fun getAdminMessageDetail(
        @Path("msg_id") msgId: Int,
        @Query("user_id") userId: Int
    ): Call<AdminMessageDetailResponse>

    /**
     * Both flags are sent even when false: deleteSingleMessage(5, 3) issues DELETE
     * /api/chat/messages/5?user_id=3&for_everyone=false&permanent=false.
     */
    @retrofit2.http.DELETE("/api/chat/messages/{message_id}")
    fun deleteSingleMessage(
        @Path("message_id") messageId: Int,
        @Query("user_id") userId: Int,
        @Query("for_everyone") forEveryone: Boolean = false,
        @Query("permanent") permanent: Boolean = false
    ): Call<BaseResponse>

    @retrofit2.http.PUT("/api/chat/messages/{message_id}")
    fun editSingleMessage(
        @Path("message_id") messageId: Int,
        @Body request: EditMessageRequest
    ): Call<BaseResponse>

    /**
     * Reactions return ReactMessageResponse, a different type from the comment reaction result.
     */
    @POST("/api/chat/messages/{message_id}/react")
    fun reactToMessage(
        @Path("message_id") messageId: Int,
        @Body request: ReactMessageRequest
    ): Call<ReactMessageResponse>

    /**
     * Pinning a post sends only a body and returns PinnedPostResponse.
     */
    @POST("/api/user/pinned-post")
    fun setPinnedPost(
        @Body request: PinnedPostRequest
    ): Call<PinnedPostResponse>

    /**
     * Three PUT calls update user data on separate paths, each with its own request and response
     * types, so fields sent to one are not sent to the others.
     */
    @retrofit2.http.PUT("/api/user/update")
    fun updateUser(@Body request: UpdateUserRequest): Call<UpdateUserResponse>

    @retrofit2.http.PUT("/api/user/language")
    fun updateUserLanguage(@Body request: UpdateLanguageRequest): Call<UpdateLanguageResponse>

    @retrofit2.http.PUT("/api/user/profile")
    fun updateUserProfile(@Body request: UpdateProfileRequest): Call<UpdateProfileResponse>

    /**
     * Takes no arguments and is read from a path under /api/admin.
     */
    @retrofit2.http.GET("/api/admin/video/settings")
    fun getVideoSettings(): Call<VideoSettingsResponse>
}
