/*
 * Holds the app's server endpoint paths, base URLs, storage keys and label arrays as constants.
 * Interface fields are implicitly public static final, so callers read them as ApiPaths.name with
 * no instance. Most entries are relative paths of the form module/version/action. These have no
 * leading slash, and each base URL ends in one, so base plus path gives a URL with a single
 * separator. ShareHelper, for instance, builds its link from appBaseUrl and reads the stored code
 * under sharedCodeKey through SharedPrefs. A few entries are already complete URLs and take no
 * base.
 */
package com.renvevik.android.utils;

/**
 * API路径
 *
 */
public interface ApiPaths {
	/**
	 * Order endpoints under applicationorder/v2. The user and saler variants share the module and
	 * differ only in the final segment.
	 */
	String userConfirmOrderPath = "applicationorder/v2/userconfirmorder";
	String userOrderListPath = "applicationorder/v2/userorderlist";
	String salerOrderListPath = "applicationorder/v2/salerorderlist";
	String salerConfirmOrderPath = "applicationorder/v2/salerconfirmorder";
	/**
	 * Book endpoints under appBook/v2. appBookPathPrefix holds this same prefix, so keep the two
	 * in step if the module or version changes.
	 */
	String pointBookMenuPath = "appBook/v2/pointBookMenu";
	String channelBookListPath = "appBook/v2/channelBookList";
	String loadSchoolCustomBookPageItemsPath = "appBook/v2/loadSchoolCustomBookPageItems";
	String loadSchoolBookPageItemsPath = "appBook/v2/loadschoolBookPageItems";
	String loadOfficalCustomSchoolXBookSinglePageItemsPath = "appBook/v2/loadOfficalCustomSchoolXBookSinglePageItems";
	String schoolCustomBookPageItemsPath = "appBook/v2/schoolCustomBookPageItems";
	String loadCustomSchoolXBookSinglePageItemsPath = "appBook/v2/loadCustomSchoolXBookSinglePageItems";
	String loadSchoolBookStructPath = "appBook/v2/loadSchoolBookStruct";
	String channelCustomBookMenuPath = "appBook/v2/channelCustomBookMenu";
	String loadSchoolBookAppStructPath = "appBook/v2/loadSchoolBookAppStruct";
	/**
	 * Voice book structure, page and detail endpoints live under appvoicebook/v2, while the text
	 * book detail sits in its own apptextbook module.
	 */
	String loadVoiceBookStructPath = "appvoicebook/v2/loadVoiceBookStruct";
	String loadVoiceBookPageItemsPath = "appvoicebook/v2/loadVoiceBookPageItems";
	String voiceBookDetailPath = "appvoicebook/v2/voiceBookDetail";
	String textBookDetailPath = "apptextbook/v2/textBookDetail";
	String drawTypeListPath = "appsimpledraw/v2/drawTypelist";
	String drawListPath = "appsimpledraw/v2/drawlist";
	String menuListPath = "apphtml5/v2/menuList";
	String chapterListPath = "apphtml5/v2/chapterList";
	/**
	 * Registration and login endpoints of the user module, all on v2.
	 */
	String phoneRegeditPath = "applicationuser/v2/phoneRegedit";
	String loginPath = "applicationuser/v2/login";
	String appThirdPartRegeditPath = "applicationuser/v2/appthirdPartRegedit";
	String videoMenuPath = "appvoicebook/v2/videoMenu";
	/**
	 * Base for resource files. Like the other bases it ends in a slash, so a relative key can be
	 * appended to it directly.
	 */
	String ossBaseUrl = "http://res.eduapp.example/";
	/**
	 * Question and answer endpoints often come as v2 and v3 pairs. The v3 member of a pair carries
	 * Student in its action name, so switching a caller between them changes both the version
	 * segment and the action.
	 */
	String submitStudentAnswerPath = "applicationuser/v3/submitStudentAnswer";
	String submitStudentShowCommentPath = "applicationuser/v3/submitStudentShowComment";
	String loadQuestionListPath = "applicationuser/v2/loadQuestionList";
	String loadStudentQuestionListPath = "applicationuser/v3/loadStudentQuestionList";
	String loadMyAnsweredQuestionListPath = "applicationuser/v2/loadMyAnsweredQuestionList";
	String loadStudentMyAnsweredQuestionListPath = "applicationuser/v3/loadStudentMyAnsweredQuestionList";
	String loadMyQuestionListPath = "applicationuser/v2/loadMyQuestionList";
	String loadStudentMyQuestionListPath = "applicationuser/v3/loadStudentMyQuestionList";
	String confirmIdealAnswerPath = "applicationuser/v2/confirmIdealAnswer";
	String confirmStudentIdealAnswerPath = "applicationuser/v3/confirmStudentIdealAnswer";
	String loadArticleListPath = "applicationuser/v2/loadArticleList";
	String loadNewerShowListPath = "applicationuser/v3/loadNewerShowList";
	String loadMostFavShowListPath = "applicationuser/v3/loadMostFavShowList";
	String loadStudentShowConfigPath = "applicationuser/v3/loadStudentShowConfig";
	/**
	 * JSESSIONID is the session cookie name used by Java servlet containers.
	 */
	String sessionIdCookieName = "JSESSIONID";
	/**
	 * Preference key for the share code. ShareHelper reads it as a String with an empty default
	 * and adds it to the download link only when it is non-empty.
	 */
	String sharedCodeKey = "shared_code";
	String appSuffix = "_eduapp";
	String actionDownload = "action_download";
	String actionLogin = "action_login";
	String sampleImageUrl = "https://pic1.zhimg.com/v2-c42915225ecbc47f6af3336ccc9e2a74_xl.jpg";
	String compositionMenuPath = "appvoicebook/v2/compositionMenu";
	String fileVoiceCompositionMenuPath = "appvoicebook/v2/fileVoiceCompositionMenu";
	String fileListPath = "appvoicebook/v2/fileList";
	String compositionSearchPath = "appvoicebook/v2/compositionSearch";
	String updatePath = "appupdate/v2/update";
	String gameGateWaysPath = "appvoicebook/v2/gameGateWays";
	String getGameDataPath = "appvoicebook/v2/getGameData";
	/**
	 * The save, load, update and delete endpoints for XPoint share the appBook/v2 prefix and
	 * differ only in the verb.
	 */
	String xBookOnlinePath = "appBook/v2/xBookOnline";
	String xBookPagePointsPath = "appBook/v2/xBookPagePoints";
	String saveXPointPath = "appBook/v2/saveXPoint";
	String loadXPointPath = "appBook/v2/loadXPoint";
	String updateXPointPath = "appBook/v2/updateXPoint";
	String deleteXPointPath = "appBook/v2/deleteXPoint";
	String fileListMp4SearchPath = "appvoicebook/v2/fileListMp4Search";
	String loadQuestionConfigPath = "applicationuser/v2/loadQuestionConfig";
	String loadQuestionDetailPath = "applicationuser/v2/loadQuestionDetail";
	String loadStudentQuestionDetailPath = "applicationuser/v3/loadStudentQuestionDetail";
	String loadStudentShowDetailPath = "applicationuser/v3/loadStudentShowDetail";
	String loadStudentQuestionAnswersPath = "applicationuser/v3/loadStudentQuestionAnswers";
	String loadStudentShowCommentsPath = "applicationuser/v3/loadStudentShowComments";
	String studentFavPath = "applicationuser/v3/studentFav";
	String submitQuestionPath = "applicationuser/v2/submitQuestion";
	String submitStudentQuestionPath = "applicationuser/v3/submitStudentQuestion";
	String submitStudentShowPath = "applicationuser/v3/submitStudentShow";
	String userDeleteItemsPath = "applicationuser/v3/userDeleteItems";
	String submitAnswerPath = "applicationuser/v2/submitAnswer";
	/**
	 * websiteBaseUrl and websiteRootUrl hold the same value, so a change to one does not carry
	 * over to the other.
	 */
	String websiteBaseUrl = "http://www.eduapp.example/";
	/**
	 * Ends with app/. ShareHelper appends the upper-cased channel and /download to it.
	 */
	String appBaseUrl = "http://app.eduapp.example/app/";
	String websiteRootUrl = "http://www.eduapp.example/";
	String appBookPathPrefix = "appBook/v2/";
	String readBookConfigureKey = "readBookConfigure";
	String extraUrlKey = "extra_url";
	String showCloseKey = "show_close";
	/**
	 * These three are complete URLs on the website host, so they are used as they stand rather
	 * than joined to a base.
	 */
	String advertisementUrl = "http://www.eduapp.example/appupdate/v2/advertisement";
	String idiomListUrl = "http://www.eduapp.example/appvoicebook/v2/getIdiomList";
	String singleChineseListUrl = "http://www.eduapp.example/appvoicebook/v2/getSingleChineseList";
	/* 获取用户积分列表详细 */
	String loadUserScoreDetailListPath = "applicationuser/v2/loadUserScoreDetailList";
	/* 生成用户分享码 */
	String addUserShareCodePath = "applicationuser/v2/addUserShareCode";
	/**
	 * Score, token and recommendation endpoints of the user module, alongside the commented
	 * share-code and logout ones.
	 */
	String loadUserScorePath = "applicationuser/v2/loadUserScore";
	String tokenAsyncPath = "applicationuser/v2/tokenAsync";
	/* 用户退出登录 */
	String userLogoutPath = "applicationuser/v2/userLogout";
	/* 加载推荐用户 */
	String loadUserRecommendUsersPath = "applicationuser/v2/loadUserRecommendUsers";
	String userUseScorePath = "applicationuser/v2/userUseScore";
	String loadUserInfoPath = "applicationuser/v2/loadUserInfo";
	/* 修改用户信息 */
	String modifyUserInfoPath = "applicationuser/v2/modifyUserInfo";
	/* 上传用户头像 */
	String modifyUserPhotoPath = "applicationuser/v2/modifyUserPhoto";
	String modifyStudentUserPhotoPath = "applicationuser/v3/modifyStudentUserPhoto";
	String checkFixPath = "applicationuser/v2/checkFix";
	/**
	 * Product endpoints live in their own applicationproduct module, and the order placement path
	 * sits under applicationorder.
	 */
	String loadAllProductPath = "applicationproduct/v2/loadAllProduct";
	String loadProductDetailPath = "applicationproduct/v2/loadProductDetail";
	String userOrderPath = "applicationorder/v2/userorder";
	/**
	 * Eleven display labels, so any index into this array must stay below 11.
	 */
	String[] stringCategoryLabels = { "故事大全", "国学", "儿歌", "听作文", "作文范文", "名著阅读", "在线视频", "简笔画", "唐诗宋词",
			"课外阅读", "课外拓展" };
	/**
	 * Ten display labels, one fewer than stringCategoryLabels.
	 */
	String[] stringTypeLabels = { "互动课本", "有声绘本", "在线视频", "作文范文", "在线音频", "名著阅读", "课外拓展", "简笔画", "课外阅读",
			"本土资源" };
	/**
	 * Twelve list endpoints. The last two entries are the same xbookList path, and the first six
	 * match bookDetailPaths entry for entry.
	 */
	String[] bookListPaths = { "appBook/v2/readerList", "appvoicebook/v2/voicebookList", "appvoicebook/v2/fileListMp4", "appvoicebook/v2/fileList", "appvoicebook/v2/fileListComposition",
			"apptextbook/v2/textbookList", "appvoicebook/v2/storybookList", "appvoicebook/v2/guoxuebookList", "appvoicebook/v2/songbookList", "appvoicebook/v2/poembookList",
			"appBook/v2/xbookList", "appBook/v2/xbookList" };
	/**
	 * Eleven entries: the first six reuse list endpoints, positions 6 to 9 are detail actions of
	 * the story, guoxue, song and poem modules, and the last is xbookDetail.
	 */
	String[] bookDetailPaths = { "appBook/v2/readerList", "appvoicebook/v2/voicebookList", "appvoicebook/v2/fileListMp4", "appvoicebook/v2/fileList", "appvoicebook/v2/fileListComposition",
			"apptextbook/v2/textbookList", "appvoicebook/v2/storyBookDetail", "appvoicebook/v2/guoxueBookDetail", "appvoicebook/v2/songBookDetail", "appvoicebook/v2/poemBookDetail",
			"appBook/v2/xbookDetail" };
}
