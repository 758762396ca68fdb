/*
 * Checks four building blocks under Robolectric, each test on its own with the application context
 * held in a field. The first shows that UtilRsa's output decrypts with the RSA private key read
 * from disk. The second checks that MyStringObjectRequest turns a cookie into a header and its
 * params into a form body. The others cover an ACache round trip and removal, and DaoMaster
 * building the chat tables and storing a TSession row.
 */
package com.obtania.forummaoyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.android.volley.Request;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.util.ACache;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.UtilRsa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;

/** The rules the login, request, cache and local chat-store jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void passwordEncryptedByTheAppDecryptsWithTheServersKey() throws Exception {
        // Strips the PEM armour lines and all whitespace, leaving only the Base64 of the PKCS#8
        // DER, which the strict java.util.Base64 decoder rejects if line breaks remain.
        String pem = new String(Files.readAllBytes(Paths.get("stubs/server/rsa-private.pem")), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        // Decryption only succeeds if this padding matches what UtilRsa encrypts with; a mismatch
        // makes doFinal throw BadPaddingException.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The non-ASCII "ä" checks the character encoding as well: the decrypted bytes are read as
        // UTF-8, so the text only matches if it was encrypted as UTF-8 bytes.
        String sent = UtilRsa.encryptByPublic("pässw0rd");
        assertEquals("pässw0rd", new String(cipher.doFinal(Base64.getDecoder().decode(sent)), StandardCharsets.UTF_8));
    }

    @Test
    public void stringRequestSendsCookieAndFormParams() throws Exception {
        MyStringObjectRequest request = new MyStringObjectRequest(Request.Method.POST, "http://api.forum.example/index.php?r=user/login",
                response -> { }, error -> { }) {
            @Override
            protected Map<String, String> getParams() {
                // LinkedHashMap keeps insertion order, so the body lists username before password,
                // which the exact-string body assertion below relies on.
                Map<String, String> params = new LinkedHashMap<>();
                params.put("username", "li lei");
                params.put("password", "a&b");
                return params;
            }
        };
        request.setCookie("ec_auth3=abc");
        assertEquals("ec_auth3=abc", request.getHeaders().get("Cookie"));
        // Form encoding turns the space into '+' and '&' into %26, and every pair ends with '&',
        // the last one included.
        assertEquals("username=li+lei&password=a%26b&", new String(request.getBody(), StandardCharsets.UTF_8));
    }

    @Test
    public void cacheKeepsObjectsUntilRemoved() {
        ACache cache = ACache.get(context);
        User user = new User();
        user.setEc_uid("1001");
        cache.put("USER", user);
        // Reads back through a second ACache.get(context) call, so the object must be found by key
        // from that call and not only from the local reference.
        assertEquals("1001", ((User) ACache.get(context).getAsObject("USER")).getEc_uid());
        cache.remove("USER");
        assertNull(cache.getAsObject("USER"));
    }

    @Test
    public void freshDatabaseHasEveryChatTable() {
        SQLiteDatabase db = new DaoMaster.DevOpenHelper(context, "db_forum", null).getWritableDatabase();
        for (String table : new String[]{"TMESSAGE", "TMESSAGE2", "TSESSION", "TSESSION2"}) {
            // sqlite_master lists the schema; binding the table name as a parameter checks each
            // name exactly.
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
            assertTrue(table, c.moveToFirst());
            c.close();
        }
        DaoSession session = new DaoMaster(db).newSession();
        // A null id lets insert assign the key, which row.getId() then returns for the load.
        TSession row = new TSession(null, "seller", "buyer", "hello", false, 2, "2026-12-17 10:00", null, null, null, null,
                null, null, null, null, null, null, null);
        session.getTSessionDao().insert(row);
        TSession read = session.getTSessionDao().load(row.getId());
        assertEquals("hello", read.getCONTENT());
        assertEquals(2, read.getUNREADCOUNT());
    }
}
