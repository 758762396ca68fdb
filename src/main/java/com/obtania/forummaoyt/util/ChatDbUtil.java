package com.obtania.forummaoyt.util;

import android.text.TextUtils;
import android.util.Log;

import com.obtania.forummaoyt.DaoMaster;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.TMessage;
import com.obtania.forummaoyt.TMessage2;
import com.obtania.forummaoyt.TMessage2Dao;
import com.obtania.forummaoyt.TMessageDao;
import com.obtania.forummaoyt.TSession;
import com.obtania.forummaoyt.TSession2;
import com.obtania.forummaoyt.TSession2Dao;
import com.obtania.forummaoyt.TSessionDao;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatDbUtil {
    private static final String TAG = "ChatDbUtil";
    /**
     * The pattern has a fixed width, so every TIME string this class writes sorts as text in time
     * order. orderDesc(TIME) depends on that. The one instance is shared by all static methods,
     * and SimpleDateFormat keeps internal state, so concurrent callers need outside locking.
     */
    private static SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.CHINA);
    /**
     * Reused buffer for imPageQueryMessageByBuyer when limit is nonzero. Each such call clears and
     * refills it, so a list returned earlier changes under its holder.
     */
    private static ArrayList<TMessage2> conversationList;

    //是否需要备份数据库
    static {
        // Runs once, on first use of this class, and needs LocalApplication.daoSession already
        // set. Messages are copied before sessions.
        if (DaoMaster.backup) {
            backupDb();
        }
        if (DaoMaster.backup_session) {
            backupSessionDb();
        }

        conversationList = new ArrayList<>();
    }

    /**
     * Stores a TYPE 1 message stamped with the current time. It refreshes the pair's session time
     * and preview but leaves its unread count alone.
     */
    public static void imPageInsertSendMessage(String sELLER, String bUYER,
                                               String im_content, int im_content_type, String thumbnail_file_url) {
        TMessage2 message = new TMessage2();
        String date = dataFormat.format(new Date());
        message.setSELLER(sELLER);
        message.setBUYER(bUYER);
        message.setTYPE(1);
        message.setIM_CONTENT(im_content);
        message.setTIME(date);
        message.setIM_CONTENT_TYPE(im_content_type);
        message.setFILE_URL(thumbnail_file_url);
        getTMessageDao().insert(message);

        TSession2 session;
        List<TSession2> list = getTSession2Dao().queryBuilder().where(TSession2Dao.Properties.SELLER.eq(sELLER)
                , TSession2Dao.Properties.BUYER.eq(bUYER)).list();
        if (list.size() > 0) {
            session = list.get(0);
        } else {
            // With no session for the pair, the message is still stored but no session is created.
            return;
        }

        session.setTIME(date);

        // 0文本 1图片 2文件
        if (im_content_type == 0) {
            session.setCONTENT(im_content);
        } else if (im_content_type == 1) {
            session.setCONTENT("[图片]");
            session.setHASATTACHMENT(true);
        } else if (im_content_type == 2) {
            session.setCONTENT("[文件]");
            session.setHASATTACHMENT(true);
        }
        // Content types outside 0–2 keep the previous preview text. HASATTACHMENT, once true, is
        // never cleared by a later text message.
        getTSession2Dao().update(session);
    }

    public static void mainPageInsertOnLineMessage(String sELLER, String bUYER,
                                                   String im_content, String param, String thumbnail_file_url, int im_content_type,
                                                   long fileSize) {
        // The current time becomes the message time.
        mainPageInsertOnLineMessage(sELLER, bUYER,
                im_content, param, thumbnail_file_url, im_content_type,
                fileSize, System.currentTimeMillis());
    }

    /**
     * Stores a TYPE 0 message at msgTime and creates the session if the pair has none. Every call
     * adds one to the unread count.
     */
    public static void mainPageInsertOnLineMessage(String sELLER, String bUYER,
                                                   String im_content, String param, String thumbnail_file_url, int im_content_type,
                                                   long fileSize, long msgTime) {
        TMessage2 message = new TMessage2();
        String date = dataFormat.format(new Date(msgTime));
        message.setSELLER(sELLER);
        message.setBUYER(bUYER);
        message.setTYPE(0);
        message.setIM_CONTENT(im_content);
        message.setFILE_URL(thumbnail_file_url);
        message.setTIME(date);
        message.setIM_CONTENT_TYPE(im_content_type);
        message.setFILE_SIZE(fileSize);
        getTMessageDao().insert(message);

        TSession2 session;
        List<TSession2> list = getTSession2Dao().queryBuilder().where(TSession2Dao.Properties.SELLER.eq(sELLER)
                , TSession2Dao.Properties.BUYER.eq(bUYER)).list();
        // If several rows match the pair, only the first one returned is updated.
        if (list.size() > 0) {
            session = list.get(0);
        } else {
            session = new TSession2();
            session.setBUYER(bUYER);
            session.setSELLER(sELLER);
        }
        session.setTIME(date);
        int unreadcount = session.getUNREADCOUNT();
        session.setUNREADCOUNT(unreadcount + 1);
        if (im_content_type == 0) {
            session.setCONTENT(im_content);
        } else if (im_content_type == 1) {
            session.setCONTENT("[图片]");
            session.setHASATTACHMENT(true);
        } else if (im_content_type == 2) {
            session.setCONTENT("[文件]");
            session.setHASATTACHMENT(true);
        }

        // Keys absent from param keep the session's earlier values. If param fails to parse, only
        // the JSON fields are skipped; the time, preview and unread count are still saved.
        if (!TextUtils.isEmpty(param)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(param);
                if (jsonObject.has("device"))
                    session.setBUYER_USEDEVICE(jsonObject.getString("device"));

                if (jsonObject.has("pid"))
                    session.setPRODUCT_ID(jsonObject.getString("pid"));

                if (jsonObject.has("pname"))
                    session.setPRODUCT_NAME(jsonObject.getString("pname"));

                if (jsonObject.has("purl"))
                    session.setPRODUCT_H5_URL(jsonObject.getString("purl"));

                if (jsonObject.has("picurl"))
                    session.setPRODUCT_PIC_URL(jsonObject.getString("picurl"));
                //买家信息只会变更，不会删除
                if (jsonObject.has("bemail"))
                    session.setBUYER_EMAIL(jsonObject.getString("bemail"));

                if (jsonObject.has("bcompany"))
                    session.setBUYER_COMPANY(jsonObject.getString("bcompany"));

                if (jsonObject.has("bcountry"))
                    session.setBUYER_COUNTRY(jsonObject.getString("bcountry"));

                if (jsonObject.has("btel"))
                    session.setBUYER_PHONE(jsonObject.getString("btel"));

                if (jsonObject.has("bname"))
                    session.setBUYER_NAME(jsonObject.getString("bname"));

                // Both bcountry and ballcountry write BUYER_COUNTRY. When both are present,
                // ballcountry wins because it is applied last.
                if (jsonObject.has("ballcountry"))
                    session.setBUYER_COUNTRY(jsonObject.getString("ballcountry"));

                if (jsonObject.has("ip"))
                    session.setBUYER_IP(jsonObject.getString("ip"));

            } catch (JSONException e) {
                Log.i(TAG, e.getMessage());
            }
        }
        // A new session has no id yet, so it is inserted; an existing row is updated.
        if (session.getId() == null || session.getId() == 0) {
            getTSession2Dao().insert(session);
        } else {
            getTSession2Dao().update(session);
        }
    }


    /**
     * Sum of unread counts over the seller's sessions.
     */
    public static int queryTotalNum(String sELLER) {
        // These greenDAO flags are global and stay on afterwards, so every later query logs its
        // SQL and values.
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;
        int count = 0;
        List<TSession2> list = getTSession2Dao().queryBuilder().where(TSession2Dao.Properties.SELLER.eq(sELLER)).list();
        if (list != null && list.size() > 0) {
            for (TSession2 session : list) {
                // Conversations with oneself are left out of the sum.
                if (!session.getBUYER().equals(session.getSELLER()) && !session.getBUYER().equals(sELLER)) {//自己的对话不应该算进去
                    int num = session.getUNREADCOUNT();
                    count += num;
                }
            }
        }
        return count;
    }

    /**
     * Counts sessions that have unread messages, not the messages themselves, and does not skip
     * self-conversations. Two buyers with 3 and 1 unread give 2 here and 4 from queryTotalNum.
     */
    public static int queryBuyerTotalNum(String SELLER) {
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;
        long count = getTSession2Dao().queryBuilder().where(TSession2Dao.Properties.SELLER.eq(SELLER)
                , TSession2Dao.Properties.UNREADCOUNT.notEq(0)).buildCount().count();
        return (int) count;
    }

    /**
     * Marks the pair's sessions read before loading. A limit of 0 returns every message in
     * ascending id order, or an empty list if the query throws.
     */
    public static ArrayList<TMessage2> imPageQueryMessageByBuyer(String userName, String ownId, int limit) {
        UpdateIsReadMethod(userName, ownId);
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;
        if (limit == 0) {
            Query query = getTMessageDao().queryBuilder().where(TMessage2Dao.Properties.BUYER.eq(userName)
                    , TMessage2Dao.Properties.SELLER.eq(ownId))
                    .orderAsc(TMessage2Dao.Properties.Id).build();
            try {
                return (ArrayList<TMessage2>) query.list();

            } catch (Exception e) {
                return new ArrayList<>();
            }

        } else {
            // Takes the newest limit rows by id, then reverses them to ascending order. With ids
            // 1–10 and limit 3, this reads 10, 9, 8 and returns 8, 9, 10.
            ArrayList<TMessage2> arrayList = (ArrayList<TMessage2>) getTMessageDao().queryBuilder().
                    where(TMessage2Dao.Properties.BUYER.eq(userName), TMessage2Dao.Properties.SELLER.eq(ownId))
                    .orderDesc(TMessage2Dao.Properties.Id).limit(limit).build().list();

            // 取最新的若干条，再按时间正序返回
            conversationList.clear();
            int size = arrayList.size();
            for (int i = size - 1; i >= 0; i--) {
                conversationList.add(arrayList.get(i));
            }
            return conversationList;
        }
    }

    /**
     * Returns the latest session whose preview is exactly 买家修改联系信息. Returns null when sellerName
     * is null or nothing matches.
     */
    public static TSession2 query(String sellerName, String buyName) {
        List<TSession2> list = null;
        if (sellerName != null) {
            list = getTSession2Dao().queryBuilder().where(
                    TSession2Dao.Properties.SELLER.eq(sellerName), TSession2Dao.Properties.BUYER.eq(buyName)
                    , TSession2Dao.Properties.CONTENT.eq("买家修改联系信息")).orderDesc(TSession2Dao.Properties.TIME).limit(1).build().list();
        }
        if (list == null || list.size() == 0) {
            return null;
        }
        return list.get(0);
    }

    /**
     * countryList must not be null. selectFileState 0 keeps sessions with attachments, 1 keeps
     * those without, and any other value keeps both. A selectReadState outside 0–2 matches
     * nothing. The final order is MessageComparator's, not the query's TIME order.
     */
    public static ArrayList<TSession2> mainPageQueryBuyersInfo(String name, int selectReadState, List<String> countryList, String address, int selectFileState) {
        ArrayList<TSession2> arrAllSessionRecord = new ArrayList<>();
        List<TSession2> list = null;
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;


        if (name != null) {
            list = getTSession2Dao().queryBuilder().where(TSession2Dao.Properties.SELLER.eq(name)).orderDesc(TSession2Dao.Properties.TIME).build().list();
        }
        if (list != null) {


            for (int i = 0; i < list.size(); i++) {
                TSession2 tSession = list.get(i);

                // 是否选择了多个国家
                if (countryList.size() > 0) {
                    String country = tSession.getBUYER_COUNTRY();
                    if (TextUtils.isEmpty(country) || country.equals("Select Country")) {
                        continue;
                    } else if (!countryList.contains(country)) {
                        continue;
                    }
                }


                // 是否输入邮件内容搜索
                if (!TextUtils.isEmpty(address)) {
                    String buyerString = tSession.getBUYER_EMAIL();
                    Log.i(TAG, "buyerString" + buyerString);
                    // This is a case-sensitive substring match, and a session with no email never
                    // matches.
                    if (buyerString == null || !buyerString.contains(address)) {
                        continue;
                    }
                }


                // 是否存附件
                if (selectFileState == 0) {
                    boolean hasattachment = tSession.getHASATTACHMENT();
                    if (hasattachment == false) {
                        continue;
                    }
                } else if (1 == selectFileState) {
                    boolean hasattachment = tSession.getHASATTACHMENT();
                    if (hasattachment) {
                        continue;
                    }
                }


                // 0已读 1未读 2全部
                if (selectReadState == 2) {
                    arrAllSessionRecord.add(tSession);
                } else if (selectReadState == 0) {
                    if (tSession.getUNREADCOUNT() == 0) {
                        arrAllSessionRecord.add(tSession);
                    }

                } else if (selectReadState == 1) {
                    if (tSession.getUNREADCOUNT() > 0) {
                        arrAllSessionRecord.add(tSession);
                    }
                }

            }
            Log.i(TAG, "application" + arrAllSessionRecord.size());
            Collections.sort(arrAllSessionRecord, new MessageComparator());
        }

        return arrAllSessionRecord;
    }

    //查询所有国家
    public static ArrayList<String> mainPageQueryCountryInfo(String name) {
        List<TSession2> list = null;
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;

        // group by buyer yields one row per buyer. Countries are de-duplicated in first-seen
        // order.
        list = getTSession2Dao().queryRawCreate("where seller = ? group by buyer order by TIME desc", name).list();
        ArrayList<String> countryList = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            TSession2 tSession2 = list.get(i);
            String country = tSession2.getBUYER_COUNTRY();
            // The literal string "null" is skipped along with empty values and the placeholder.
            if (TextUtils.isEmpty(country) || country.equals("Select Country") || country.equals("null")) {
                continue;
            }
            if (!countryList.contains(country)) {
                countryList.add(country);
            }
        }
        Log.i(TAG, "application" + countryList.size());
        return countryList;
    }

    /**
     * Only session rows are removed; the pair's TMessage2 messages stay.
     */
    public static void deleteBuyerRecord(String selName, String buName) {
        List<TSession2> list = getTSession2Dao().queryBuilder().where(TSession2Dao.Properties.SELLER.eq(selName)
                , TSession2Dao.Properties.BUYER.eq(buName)).build().list();
        if (list != null && list.size() > 0) {
            for (TSession2 session : list) {
                getTSession2Dao().delete(session);
            }
        }
    }

    /**
     * Persists changes the caller already made to message; nothing is set here.
     */
    public static void setFileLoaded(TMessage2 message) {
        getTMessageDao().update(message);
    }

    /**
     * Zeroes the unread count of every session for the pair. Query or update failures are ignored.
     */
    public static void UpdateIsReadMethod(String name, String sellerId) {
        Query query = getTSession2Dao().queryBuilder().where(TSession2Dao.Properties.BUYER.eq(name), TSession2Dao.Properties.SELLER.eq(sellerId))
                .orderDesc(TSession2Dao.Properties.Id).build();
        try {
            ArrayList<TSession2> arraySession = (ArrayList<TSession2>) query.list();
            if (arraySession != null && arraySession.size() != 0) {

                for (TSession2 session : arraySession) {
                    session.setUNREADCOUNT(0);
                    getTSession2Dao().update(session);
                }
            }
        } catch (Exception e) {

        }


    }


    // 将旧表 TMessage 的记录迁移到 TMessage2
    private static void backupDb() {
        // Copying in ascending id order gives the new rows ids in the same relative order. Each
        // copy also updates or creates its session.
        List<TMessage> list = LocalApplication.daoSession.getTMessageDao().queryBuilder().orderAsc(TMessageDao.Properties.Id).build().list();
        if (list != null && list.size() > 0) {
            for (TMessage message : list) {
                mainPageInsertOnLineMessage(message);
            }
        }
    }

    /**
     * Copies every old session field by field and inserts a new row without looking for an
     * existing one.
     */
    private static void backupSessionDb() {
        List<TSession> list = LocalApplication.daoSession.getTSessionDao().queryBuilder().orderAsc(TSessionDao.Properties.Id).build().list();
        if (list != null && list.size() > 0) {
            for (TSession session : list) {
                TSession2 session2 = new TSession2();
                session2.setBUYER(session.getBUYER());
                session2.setSELLER(session.getSELLER());
                session2.setTIME(session.getTIME());
                session2.setUNREADCOUNT(session.getUNREADCOUNT());
                session2.setCONTENT(session.getCONTENT());
                session2.setHASATTACHMENT(session.getHASATTACHMENT());
                session2.setBUYER_USEDEVICE(session.getBUYER_USEDEVICE());
                session2.setPRODUCT_ID(session.getPRODUCT_ID());
                session2.setPRODUCT_NAME(session.getPRODUCT_NAME());
                session2.setPRODUCT_H5_URL(session.getPRODUCT_H5_URL());
                session2.setPRODUCT_PIC_URL(session.getPRODUCT_PIC_URL());
                session2.setBUYER_EMAIL(session.getBUYER_EMAIL());
                session2.setBUYER_COMPANY(session.getBUYER_COMPANY());
                session2.setBUYER_COUNTRY(session.getBUYER_COUNTRY());
                session2.setBUYER_NAME(session.getBUYER_NAME());
                session2.setBUYER_IP(session.getBUYER_IP());

                getTSession2Dao().insert(session2);

            }
        }
    }

    private static TMessage2Dao getTMessageDao() {
        return LocalApplication.daoSession.getTMessage2Dao();
    }

    private static TSessionDao getTSessionDao() {
        return LocalApplication.daoSession.getTSessionDao();
    }

    private static TSession2Dao getTSession2Dao() {
        return LocalApplication.daoSession.getTSession2Dao();
    }

    public static void mainPageInsertOnLineMessage(TMessage message) {
        TMessage2 tMessage = new TMessage2();
        tMessage.setSELLER(message.getSELLER());
        tMessage.setBUYER(message.getBUYER());
        tMessage.setTYPE(message.getTYPE());
        tMessage.setIM_CONTENT(message.getIM_CONTENT());
        tMessage.setFILE_URL(message.getFILE_URL());
        // The receive time takes precedence, and the create time is used only when it is empty.
        tMessage.setTIME(TextUtils.isEmpty(message.getRECEIVE_TIME()) ? message.getCREATE_TIME() : message.getRECEIVE_TIME());
        tMessage.setIM_CONTENT_TYPE(message.getIM_CONTENT_TYPE());
        String thumbnail_file_url = message.getTHUMBNAIL_FILE_URL();
        // 第二段为文件大小
        if (!TextUtils.isEmpty(thumbnail_file_url) && thumbnail_file_url.contains(",")) {
            // The second comma-separated field is the size, so "a.jpg,2048" gives 2048. A
            // non-numeric field throws NumberFormatException.
            tMessage.setFILE_SIZE(Long.valueOf(thumbnail_file_url.split(",")[1]));
        }
        getTMessageDao().insert(tMessage);

        TSession2 session;
        List<TSession2> list = getTSession2Dao().queryBuilder().where(TSession2Dao.Properties.SELLER.eq(message.getSELLER())
                , TSession2Dao.Properties.BUYER.eq(message.getBUYER())).list();
        if (list.size() > 0) {
            session = list.get(0);
        } else {
            session = new TSession2();
            session.setBUYER(message.getBUYER());
            session.setSELLER(message.getSELLER());
        }

        session.setTIME(TextUtils.isEmpty(message.getRECEIVE_TIME()) ? message.getCREATE_TIME() : message.getRECEIVE_TIME());
        int unreadcount = session.getUNREADCOUNT();


        // Only ISUNREAD 0 adds to the unread count.
        if (message.getISUNREAD() == 0) {
            session.setUNREADCOUNT(unreadcount + 1);
        } else {
            session.setUNREADCOUNT(unreadcount);
        }

        if (message.getIM_CONTENT_TYPE() == 0) {
            session.setCONTENT(message.getIM_CONTENT());
        } else if (message.getIM_CONTENT_TYPE() == 1) {
            session.setCONTENT("[图片]");
            session.setHASATTACHMENT(true);
        } else if (message.getIM_CONTENT_TYPE() == 2) {
            session.setCONTENT("[文件]");
            session.setHASATTACHMENT(true);
        }

        // Unlike the JSON path, these buyer fields are always overwritten, even with null.
        session.setBUYER_USEDEVICE(message.getBUYER_USEDEVICE());
        session.setPRODUCT_ID(message.getPRODUCT_ID());
        session.setPRODUCT_NAME(message.getPRODUCT_NAME());
        session.setPRODUCT_H5_URL(message.getPRODUCT_H5_URL());
        session.setPRODUCT_PIC_URL(message.getPRODUCT_PIC_URL());
        session.setBUYER_EMAIL(message.getBUYER_EMAIL());
        session.setBUYER_COMPANY(message.getBUYER_COMPANY());

        session.setBUYER_COUNTRY(message.getBUYER_COUNTRY());
        session.setBUYER_NAME(message.getBUYER_NAME());
        session.setBUYER_IP(message.getBUYER_IP());
        if (session.getId() == null || session.getId() == 0) {
            getTSession2Dao().insert(session);
        } else {
            getTSession2Dao().update(session);
        }
    }
}
