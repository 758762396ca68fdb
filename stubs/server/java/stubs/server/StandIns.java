package stubs.server;

/**
 * Starts every stand-in server on the ports the app's URLs name: the HTTP APIs (80 and 8080 http;
 * 443, 8081, 8701, 8887 https, with the certificate of build/tls.sh; 443 through the meeting
 * stand-in's front, which also serves the meeting proxy WebSocket; Janus's own WebSocket on 8989), the IM msg_server (TCP 8000,
 * its address lookup on the HTTP ports), the meeting node speed tests (STUN, UDP 3478; echo, UDP 3488). Runs by
 * itself (main) or inside a test or the start runner.
 */
public class StandIns {

    public final HttpStandIn http = new HttpStandIn();
    public final ForumStandIn forum;
    public final IMStandIn im = new IMStandIn();
    public final MeetStandIn meet = new MeetStandIn(http, im);
    public VoipStandIn voip;
    public PayStandIn pay;
    public FriendsStandIn friends;
    public GroupChatStandIn groupChats;
    public RedPacketStandIn redPackets;
    public final EcerStandIn ecer = new EcerStandIn();
    public BbsStandIn bbs;
    public final LiveStandIn live = new LiveStandIn();
    public final TradeStandIn trade;
    public final MeetUcStandIn meetUc = new MeetUcStandIn();
    public AccountStandIn accounts;
    public final ChatFilesStandIn chatFiles = new ChatFilesStandIn();
    public PicturesStandIn pictures;
    public InquiryStandIn inquiries;
    public CmsStandIn cms;

    public StandIns() throws Exception {
        forum = new ForumStandIn();
        // a forum account is an IM account too (unless a run made that one already), whose user id
        // is the forum's uid (the app logs in to IM with that uid and takes IM ids for forum uids), with the IM
        // passwords the app logs in with: the sign-in screen's (CustomRequest) and the home's
        // (MainActivity, RegistInfoActivity), two placeholders for one withheld prefix
        forum.accountAdded = account -> {
            if (im.userId(account.username) == 0) {
                im.addPassword(im.addAccount(account.username, "IM_PASSWORD_PREFIX_PLACEHOLDER" + account.username,
                        Integer.parseInt(account.uid)), "YOUR_IM_PASSWORD_PREFIX" + account.username);
            }
        };
        trade = new TradeStandIn(forum);
    }

    public StandIns start() throws Exception {
        im.start(8000);
        im.routes(http);
        forum.routes(http);
        (bbs = new BbsStandIn(forum)).routes(http);
        meet.routes(http);
        (voip = new VoipStandIn(forum)).routes(http);
        (pay = new PayStandIn(forum)).routes(http);
        (friends = new FriendsStandIn(forum, im)).routes(http);
        (groupChats = new GroupChatStandIn(forum, im)).routes(http);
        (redPackets = new RedPacketStandIn(forum)).routes(http);
        ecer.routes(http);
        live.routes(http, meet);
        trade.routes(http);
        meetUc.routes(http);
        (accounts = new AccountStandIn(forum)).routes(http);
        chatFiles.routes(http);
        (pictures = new PicturesStandIn(forum)).routes(http);
        (inquiries = new InquiryStandIn(forum)).routes(http);
        (cms = new CmsStandIn(im)).routes(http);
        http.start(new int[]{80, 8080}, new int[]{8081, 8701, 8887}, "target/stub-tls/keystore.p12");
        meet.start(443, 3478, "target/stub-tls/keystore.p12");
        meetUc.start(3488);
        return this;
    }

    public void stop() throws Exception {
        meet.stop();
        meetUc.stop();
        http.stop();
        im.stop();
    }

    public static void main(String[] args) throws Exception {
        new StandIns().start();
        System.out.println("stand-ins up: HTTP 80/8080, HTTPS 443/8081/8701/8887, IM TCP 8000, STUN UDP 3478, speed echo UDP 3488");
        Thread.currentThread().join();
    }
}
