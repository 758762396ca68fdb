/*
 * Holds the app's server endpoints as string constants, most of them built by appending an
 * "?r=controller/action" route to the base in DOMAINSNEW1, plus a few key and setting strings. The
 * final constants built only from literals are compile-time constants, so Java inlines them into
 * every class that reads them, and a change here needs those classes rebuilt. The fields declared
 * without final are instead computed when this class initializes and read at each use. The
 * INTERFACE group near the end holds only the route query with no host, so whoever uses one must
 * join it to a base address.
 */
package com.obtania.forummaoyt.util;

public class UtilString {

    /**
     * The value equals the field name; change it only together with whatever stores or reads data
     * under this exact string.
     */
    public static final String fsnum = "fsnum";

    /**
     * Written out in full rather than built from DOMAINSNEW1, so changing the base address leaves
     * this endpoint unchanged. Its route also differs from AddGroupUrl and INTERFACEADDGROUP,
     * which both target userInfo/AddGroup.
     */
    public static final String ADDGROUP = "https://api.forum.example/index.php?r=userProfile/dealJoinCheckGroupApply";
    /**
     * Same host and path as DOMAINSNEW1 but without the scheme, so it is not a complete URL on its
     * own. None of the endpoints in this class are built on it.
     */
    public static final String DOMAINSNEW = "api.forum.example/index.php";
    /**
     * Base that nearly every endpoint below is concatenated onto. Because it and the final
     * concatenations are all literals, the whole chain is resolved when compiling, not at run
     * time.
     */
    public static final String DOMAINSNEW1 = "https://api.forum.example/index.php";

    public static final String VERSION = "2.0";
    public static final String ACCOUNTTYPE = "2716";
    // 腾讯云通信的appid
    public static final String APPIDAT3RD = "YOUR_SDK_APP_ID";

    /**
     * Like fsnum, the value equals the field name, so any stored data keyed by this string must
     * change with it.
     */
    public static final String USERTOKEN = "USERTOKEN";

    /**
     * Routes to the GetWzUserInfo action of the userInfo controller, not to the userInfo action
     * that UserinfoUrl uses.
     */
    public static final String GetUserTokenUrl = DOMAINSNEW1 + "?r=userInfo/GetWzUserInfo";

    public static final String UserinfoUrl = DOMAINSNEW1 + "?r=userInfo/userInfo";

    public static final String LoginUrl = DOMAINSNEW1 + "?r=user/login";

    public static final String ProfileUrl = DOMAINSNEW1 + "?r=userProfile/profile";

    /**
     * The route spells the controller UserInfo with a capital U, as INTERFACEUSERJOINGROUP does;
     * keep both spellings identical when changing either.
     */
    public static final String UserjoingroupUrl = DOMAINSNEW1 + "?r=UserInfo/userjoingroup";

    public static final String ForumconfigUrl = DOMAINSNEW1 + "?r=forum/forumConfig";

    public static final String ForumGroupsUrl = DOMAINSNEW1 + "?r=forum/forumGroups";

    public static final String ForumDisplayUrl = DOMAINSNEW1 + "?r=forum/ForumDisplay";

    public static final String ViewThreadUrl = DOMAINSNEW1 + "?r=forum/viewThread";

    public static final String NewThreadUrl = DOMAINSNEW1 + "?r=forum/newthread";

    /**
     * Targets the forum controller, while PostReplyUUrl targets userInfo/postReply. These are two
     * separate endpoints despite the near-identical names.
     */
    public static final String PostReplyUrl = DOMAINSNEW1 + "?r=forum/postReply";

    public static final String UploadImgUrl = DOMAINSNEW1 + "?r=forum/uploadImg";

    public static final String ModproUrl = DOMAINSNEW1 + "?r=userProfile/modpro";

    public static final String SetAvatarUrl = DOMAINSNEW1 + "?r=userProfile/setAvatar";

    public static final String AddfriendUrl = DOMAINSNEW1 + "?r=userProfile/AddFriends";

    public static final String SearchMembers = DOMAINSNEW1 + "?r=userProfile/SearchMembers";

    public static final String SearchFriendsUrl = DOMAINSNEW1 + "?r=userProfile/SearchFriends";

    public static final String SearchGroupUrl = DOMAINSNEW1 + "?r=userProfile/SearchQun";

    public static final String FriendlistUrl = DOMAINSNEW1 + "?r=userProfile/FriendList";

    public static final String ModpwdUrl = DOMAINSNEW1 + "?r=userProfile/modpwd";

    /**
     * Full-URL form of the route held on its own in INTERFACEADDGROUP.
     */
    public static final String AddGroupUrl = DOMAINSNEW1 + "?r=userInfo/AddGroup";

    public static final String PostReplyUUrl = DOMAINSNEW1 + "?r=userInfo/postReply";

    public static final String PostThreadsUrl = DOMAINSNEW1 + "?r=userInfo/postThreads";

    public static final String MaoytLoginUrl = DOMAINSNEW1 + "?r=app/index";

    // ===========================================================================================================
    public static String TEL = "tel:4000000000";

    /**
     * Same URL as LoginUrl, and its route matches INTERFACELOGIN. Each is a separate field, so
     * editing one leaves the others as they were.
     */
    public static final String LOGIN = DOMAINSNEW1 + "?r=user/login";// 登录

    /**
     * Uses user/Register, whereas INTERFACEREGISTER holds user/reg and NEW_REGIST holds
     * user/NewRegister, so these are three distinct routes.
     */
    public static final String REGISTER = DOMAINSNEW1 + "?r=user/Register";// 注册

    /**
     * Changes the password through the user controller, unlike ModpwdUrl, which goes to
     * userProfile/modpwd.
     */
    public static final String RESETPASSWORD = DOMAINSNEW1 + "?r=user/changePass";// 修改密码

    public static final String GETUSERALLDATA = DOMAINSNEW1 + "?r=userProfile/MyInfo";// 获取个人信息全部数据

    /**
     * Calls sendMobileCode on the user controller. GETMOBILECODE calls the same action name on
     * userProfile, and NEW_SEND_MOBILE_CODE uses yet another action.
     */
    public static final String SENDSHORTMESG = DOMAINSNEW1 + "?r=user/sendMobileCode";// 发送短信

    /**
     * Declared without final, so the string is built when the class initializes and can be
     * reassigned at run time; each reader gets whatever the field holds at that moment.
     */
    public static String NEW_SEND_MOBILE_CODE = DOMAINSNEW1 + "?r=user/NewSendMobileCode";// 注册获取验证码

    public static final String CHECKSHORTMESG = DOMAINSNEW1 + "?r=user/checkMobileCode";// 验证验证码

    public static final String CHECKPHONENUM = DOMAINSNEW1 + "?r=user/checkMobile";// 验证手机号码

    public static final String GETUSERPOINTS = DOMAINSNEW1 + "?r=userInfo/GetUserCoins";// 获取个人积分信息

    public static final String GETUSERJINBIBALANCE = DOMAINSNEW1 + "?r=userInfo/ScoinList";// 获取金币明细

    public static final String GETMOBILECODE = DOMAINSNEW1 + "?r=userProfile/sendMobileCode";// 获取绑定手机验证码

    public static final String BINDMOBILE = DOMAINSNEW1 + "?r=userProfile/BindMobile";// 绑定手机

    public static final String GETUSERDATABYNUM = DOMAINSNEW1 + "?r=user/getUserByMobile";// 根据手机号获取用户

    /**
     * Full-URL form of the route in INTERFACESEISFS.
     */
    public static final String RELATIONSHEAP = DOMAINSNEW1 + "?r=userProfile/getrelation";// 获取关系

    public static final String QUITQUNZU = DOMAINSNEW1 + "?r=userInfo/exitGroup";// 退群

    /**
     * Full-URL form of the route in INTERFACESEHUIFUS.
     */
    public static final String HUIFUSJIEKOU = DOMAINSNEW1 + "?r=userInfo/MyPostReply";// 回复我的

    public static final String FAVORATELIST = DOMAINSNEW1 + "?r=forum/GetFavoriteList";// 获取我的收藏
    // 好友请求数量
    public static final String GetFriendRequstnum = DOMAINSNEW1 + "?r=userProfile/getrfriendsnum";
    /** 获取积分明细 */
    public static final String GETUSERJIFENBALANCE = "https://points.example/index.php?r=app/pointslist";
    // 上传图片
    public static final String UPLOADPICTURE = DOMAINSNEW1 + "?r=userProfile/uploadQcImg";
    // 提交认证请求
    public static final String UPLOADCERTIFICATION = DOMAINSNEW1 + "?r=userProfile/QualityCertification";
    // 获取认证状态
    public static final String GETCERTIFICATION = DOMAINSNEW1 + "?r=userProfile/QualityCertificationInfo";
    //系统推送相关
    //获取推送消息的状态
    public static String GET_NOTIFY_STATUS = DOMAINSNEW1 + "?r=userInfo/getpushmsg";
    //设置推送消息的状态
    public static String SET_NOTIFY_STATUS = DOMAINSNEW1 + "?r=userInfo/setpushmsg";
    //好友相关
    //获取好友验证方式
    public static final String GET_VERFY_STATUS = DOMAINSNEW1 + "?r=userProfile/GetFriendVerify";
    //设置好友验证方式
    public static final String SET_VERFY_STATUS = DOMAINSNEW1 + "?r=userProfile/SetFriendVerify";
    //获取验证消息 列表
    public static final String VERFY_LIST = DOMAINSNEW1 + "?r=userProfile/FriendVerifyList";

    //*****腾讯云通信相关接口  start*****
    // 每个app都对应着一个云通信应用，拿到这个appid就可以初始化通信模块
    public static final int SDKAPPID = 0;

    // 腾讯云通讯api
    //用户身份验证
    public static final String GetUserSigUrl = DOMAINSNEW1 + "?r=userInfo/GetUserSig";
    //新的注册接口
    public static String NEW_REGIST = DOMAINSNEW1 + "?r=user/NewRegister";
    //获取是否推荐群聊状态
    public static String TUIJIAN_GROUP = DOMAINSNEW1 + "?r=groupchat/IsShowRecommend";

    //创建群组
    public static String CREATE_QUNZU = DOMAINSNEW1 + "?r=groupchat/CreateGroupchat";
    //获取群聊信息
    public static String GET_QUNZU_DETAILS = DOMAINSNEW1 + "?r=groupchat/GetGroupchatInfo";
    //邀请群成员
    public static String IBNVATE_GROUP_USER = DOMAINSNEW1 + "?r=groupchat/Invite";
    //群聊中获取群成员
    public static String GET_GROUP_USERS = DOMAINSNEW1 + "?r=groupchat/GetGroupchatUserList";
    //加入群组
    public static String JOIN_QUNZU = DOMAINSNEW1 + "?r=groupchat/JoinGroupchats";
    //退出群组
    public static String QUIT_QUNZU = DOMAINSNEW1 + "?r=groupchat/QuitGroupchat";
    //删除群成员
    public static String DELTEL_GROUP_USER = DOMAINSNEW1 + "?r=groupchat/KickOutGroupchat";
    //设置管理员
    public static String SET_GROUP_ADMIN = DOMAINSNEW1 + "?r=groupchat/SetAdmin";
    //解散群组
    public static String DISBAND_QUNZU = DOMAINSNEW1 + "?r=groupchat/Disband";
    //搜索群聊
    public static final String SEARCH_GROUPS = DOMAINSNEW1 + "?r=groupchat/Search";
    //搜索群聊人员
    public static String SEARCH_GROUP_USER = DOMAINSNEW1 + "?r=groupchat/SearchGroupchatUsers";
    //删除帖子
    public static String DEL_POST = DOMAINSNEW1 + "?r=forum/DelPost";
    //举报帖子
    public static String JUBAO_TIEZZI = DOMAINSNEW1 + "?r=forum/Report";
    //发红包
    public static String SEND_REDENVELOPE = DOMAINSNEW1 + "?r=userProfile/SendRedEnvelope";
    //获取发红包用户信息
    public static String GET_SENDREDENVELOP_EUSERIN = DOMAINSNEW1 + "?r=userProfile/GetSendRedEnvelopeUserInfo";
    //搜索好友和群聊
    public static String SEARCH_FRIENDS_AND_GROUPCHATS = DOMAINSNEW1 + "?r=groupchat/SearchMyFriendsAndGroupchats";
    //领取红包
    public static String RECEIVE_RED_ENVELOP = DOMAINSNEW1 + "?r=userProfile/ReceiveRedEnvelope";
    //我发出的红包详情
    public static String GET_SEND_REDENVELOPE_INFO = DOMAINSNEW1 + "?r=userProfile/GetSendRedEnvelopeInfo";
    //修改群聊名字
    public static String ALTER_GROUP_NAME = DOMAINSNEW1 + "?r=groupchat/UpdateName";
    //设置群黑名单
    public static String SET_GROUP_CLACK = DOMAINSNEW1 + "?r=groupchat/SetBlack";
    //删除主题帖
    public static String DEL_POST_THREAD = DOMAINSNEW1 + "?r=forum/DelThread";
    //我的帖子接口
    public static String GET_MY_THREAD = DOMAINSNEW1 + "?r=forum/GetMyThread";
    //获取红包数
    public static String GET_REDENVELOPE_COUNT = DOMAINSNEW1 + "?r=userProfile/GetRedEnvelopeCount";
    //获取红包列表
    public static String GET_REDENVELOPE_LIST = DOMAINSNEW1 + "?r=userProfile/GetRedEnvelopeList";
    //编辑帖子内容
    public static String POST_EDIT_SAVE = DOMAINSNEW1 + "?r=forum/PostEditSave";
    //获取用户在群中的信息
    public static String GET_MEMBER_INFO = DOMAINSNEW1 + "?r=userInfo/getUserGroupInfo";
    //获取群成员列表
    public static String GET_GroupMEMBER_List = DOMAINSNEW1 + "?r=userInfo/getGroupUserList";
    //获取token
    public static String GET_MOBILE_TOKEN = DOMAINSNEW1 + "?r=user/GetMobileToken";
    //获取推荐群聊
    public static final String TUI_JIAN_GROUPS = DOMAINSNEW1 + "?r=groupchat/Recommend";
    //购买询盘
    public static String BUY_XUNPAN = DOMAINSNEW1 + "?r=inquiry/BuyInquiry";
    //购买询盘需要的金币数
    public static String BUY_XUNPAN_COINS = DOMAINSNEW1 + "?r=inquiry/cost";



    /**
     * Pairs with DELFAVORATE below, which calls DelFavorite on the same forum controller.
     */
    public static final String ADDFAVORATE = DOMAINSNEW1 + "?r=forum/AddFavorite";// 添加收藏

    public static final String DELFAVORATE = DOMAINSNEW1 + "?r=forum/DelFavorite";

    /**
     * Full-URL form of the route in INTERFACESEFENZU.
     */
    public static final String FENZUJIEKOU = DOMAINSNEW1 + "?r=userProfile/GetFriendgroups";// 分组接口

    /**
     * Full-URL form of INTERFACESEGETNEWFSLIST; FriendlistUrl and INTERFACEFRIENDLIST point to a
     * different action, FriendList.
     */
    public static final String GETNEWFSLIST = DOMAINSNEW1 + "?r=userProfile/dealfriendlist";// 获取新版本好友列表

    /**
     * Full-URL form of the route in INTERFACESEACCEPFS.
     */
    public static final String AGREEFSORNOT = DOMAINSNEW1 + "?r=userProfile/dealaddfriends";// 同意添加好友

    public static final String SETGROUPS = DOMAINSNEW1 + "?r=userProfile/setFriendGroup";// 分组

    /**
     * Holds exactly the same URL as TUIJIANFS, and its route matches INTERFACESETUIJIAN.
     */
    public static final String TUIGHAOYOU = DOMAINSNEW1 + "?r=userProfile/FriendRecommand";// 推荐好友

    public static final String TUIGROUPS = DOMAINSNEW1 + "?r=userProfile/qunRecommand";// 推荐群组

    /**
     * Not final, unlike its neighbours, so its value is read from the field at each use rather
     * than inlined into the reading class.
     */
    public static String TONGXUNLU = DOMAINSNEW1 + "?r=userProfile/ContactList";// 添加好友手机通讯录

    public static final String TUIJIANFS = DOMAINSNEW1 + "?r=userProfile/FriendRecommand";// 推荐好友

    public static final String DELETALLFS = DOMAINSNEW1 + "?r=userProfile/clearFriendVerify";// 删除所有好友验证消息

    public static final String PROVINCEANDCITY = DOMAINSNEW1 + "?r=userProfile/GetAreaList";// 获取省份城市

    public static final String SETPROVINCEANDCITY = DOMAINSNEW1 + "?r=userProfile/setUserCity";// 设置省份城市

    public static final String GETC_GUANG_GAO = DOMAINSNEW1 + "?r=forum/HomePageConfig";//首页广告接口

    /**
     * From here through INTERFACEUSERJOINGROUP, each constant is only a query starting with "?r="
     * and must be appended to a base such as DOMAINSNEW1. Several repeat routes that already have
     * full-URL fields above; for example, INTERFACELOGIN equals the part of LoginUrl after the
     * base.
     */
    public static final String INTERFACEREGISTER = "?r=user/reg";
    /**
     * Same route as RESETPASSWORD.
     */
    public static final String INTERFACESERESETPASEE = "?r=user/changePass";
    public static final String INTERFACESECHECKPHONENUM = "?r=user/checkMobile";
    public static final String INTERFACESEISFS = "?r=userProfile/getrelation";
    public static final String INTERFACESETUIJIAN = "?r=userProfile/FriendRecommand";
    public static final String INTERFACESEFENZU = "?r=userProfile/GetFriendgroups";
    public static final String INTERFACESEGETFRIENDREQUESTNUM = "?r=userProfile/getrfriendsnum";
    public static final String INTERFACESEHUIFUS = "?r=userInfo/MyPostReply";
    public static final String INTERFACESEGETNEWFSLIST = "?r=userProfile/dealfriendlist";
    public static final String INTERFACESEACCEPFS = "?r=userProfile/dealaddfriends";
    public static final String INTERFACEADDFRIEND = "?r=userProfile/AddFriends";
    public static final String INTERFACEADDGROUP = "?r=userInfo/AddGroup";
    public static final String INTERFACEFORUMCONFIG = "?r=forum/forumConfig";
    public static final String INTERFACEFORUMDISPLAY = "?r=forum/ForumDisplay";
    public static final String INTERFACEFORUMGROUPS = "?r=forum/forumGroups";
    public static final String INTERFACEFORUMVIEWTHREAD = "?r=forum/viewThread";
    public static final String INTERFACEFRIENDLIST = "?r=userProfile/FriendList";
    public static final String INTERFACEGETUSERSIG = "?r=userInfo/GetUserSig";
    public static final String INTERFACELOGIN = "?r=user/login";
    public static final String INTERFACEMODPRO = "?r=userProfile/modpro";
    public static final String INTERFACEMODPWD = "?r=userProfile/modpwd";
    public static final String INTERFACENEWTHREAD = "?r=forum/newthread";
    public static final String INTERFACEPOSTREPLY = "?r=forum/postReply";
    public static final String INTERFACEPOSTREPLYU = "?r=userInfo/postReply";
    public static final String INTERFACEPOSTTHREADS = "?r=userInfo/postThreads";
    public static final String INTERFACEPROFILE = "?r=userProfile/profile";
    public static final String INTERFACESEARCHFRIENDS = "?r=userProfile/SearchFriends";
    public static final String INTERFACESEARCHGROUP = "?r=userProfile/SearchQun";
    public static final String INTERFACESEARCHMEMBERS = "?r=userProfile/SearchMembers";
    public static final String INTERFACESETAVATAR = "?r=userProfile/setAvatar";
    public static final String INTERFACEUPLOADIMG = "?r=forum/uploadImg";
    public static final String INTERFACEUSERINFO = "?r=userInfo/userInfo";
    /**
     * The capital U in UserInfo matches the spelling in UserjoingroupUrl.
     */
    public static final String INTERFACEUSERJOINGROUP = "?r=UserInfo/userjoingroup";

    /**
     * Not final, so the string is evaluated at class initialization and is not inlined into
     * callers like the final endpoints around it.
     */
    public static String ACCOUNT_INDEX = DOMAINSNEW1 + "?r=account/index";// 获取金币和积分接口

    public static final String GETCONISBYDAKA = DOMAINSNEW1 + "?r=userInfo/GetSendCoinsRatio";
    public static final String GETCITYBYLOCAL = DOMAINSNEW1 + "?r=userProfile/GetCityInfoByApp";
    //个人头像
    public static final String GETUSERPHOTO = DOMAINSNEW1 + "?r=userInfo/getMemberIcon";//	获取会员头像
}
