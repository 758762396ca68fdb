package com.obtania.forummaoyt.ecerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.MainActivity;
import com.obtania.forummaoyt.start.AppRun;
import com.obtania.forummaoyt.start.Screens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.EcerStandIn;

/** The product search reached from the meeting app's home: search, details, company, contact, quotation. */
@RunWith(RobolectricTestRunner.class)
public class EcerAppJobsTest {

    @Rule
    public final AppRun app = new AppRun();

    private EcerStandIn.Company company;

    /**
     * Runs before each test, so every test starts with one company holding one certification, one
     * image and twelve products named "LED Panel Light 1" to 12, priced "US$11" to "US$22".
     */
    @Before
    public void products() {
        company = app.standIns.ecer.addCompany("Shenzhen Bright Lighting", "brightlight");
        company.employees = "200";
        company.businessType = "Manufacturer^Exporter";
        company.certifications.add("//img.tradehub.example/ce.jpg");
        company.images.add("//img.tradehub.example/factory.jpg");
        ByteArrayOutputStream panel = new ByteArrayOutputStream();
        // One 40x30 PNG is compressed once, and its bytes serve as the picture of all twelve
        // products; showsThe40x30 later checks for this 3:4 shape.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, panel);
        for (int i = 1; i <= 12; i++) {
            EcerStandIn.Product product = app.standIns.ecer.addProduct(company, "LED Panel Light " + i, "US$" + (10 + i));
            product.images.add(app.standIns.ecer.addPicture("panel" + i + ".png", panel.toByteArray()));
            product.attributes.put("Color", "White");
        }
    }

    /** The meeting home's search entry, and a search typed and sent there. */
    private EcerAppSearchActivity search(String keyword) throws Exception {
        // The home is started with a nickName extra, and its search entry is clicked to start the
        // search screen that follow returns.
        MainActivity home = app.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("nickName", "Guest Lee"));
        home.findViewById(R.id.ecer_app_search).performClick();
        EcerAppSearchActivity search = (EcerAppSearchActivity) app.follow(home);
        ((EditText) search.findViewById(R.id.ecer_app_search_input)).setText(keyword);
        search.findViewById(R.id.ecer_app_do_search).performClick();
        return search;
    }

    @Test
    public void searchListsMatchingProductsAndKeepsTheKeyword() throws Exception {
        // Twelve products match "led panel", so the result count below must read 12.
        EcerAppSearchActivity search = search("led panel");
        AppRun.waitForText("12 products found for \"led panel\"");
        AppRun.waitForText("LED Panel Light 1\n");
        // Child 1 is the first product row, as firstProduct shows by opening it and reaching "LED
        // Panel Light 1"; its company_icon view holds the product picture.
        ImageView picture = ((RecyclerView) search.findViewById(R.id.search_list)).getChildAt(1).findViewById(R.id.company_icon);
        AppRun.waitFor(() -> showsThe40x30(picture));
        assertTrue(showsThe40x30(picture));
        // Clearing the input brings up the search history, which must still hold the keyword just
        // searched.
        search.findViewById(R.id.ecer_app_clear_search_input).performClick();
        Screens.withText("Search history");
        Screens.withText("led panel");
    }

    /** The picture shown, once faded in: the 40x30 one given (scaled to fit, as its ratio shows). */
    private static boolean showsThe40x30(ImageView view) {
        // When the picture fades in it sits in a TransitionDrawable, whose layer 1 is the new
        // picture; otherwise the drawable is taken as it stands.
        Drawable shown = view.getDrawable() instanceof TransitionDrawable ? ((TransitionDrawable) view.getDrawable()).getDrawable(1) : view.getDrawable();
        Bitmap bitmap = shown instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) shown).getBitmap() : null;
        // Scaling keeps the 3:4 ratio, so width times 3 and height times 4 stay equal up to
        // rounding: a 40x30 bitmap gives 120 against 120, and one scaled to 101x75 gives 303
        // against 300, a gap of 3 that the tolerance of 4 accepts.
        return bitmap != null && Math.abs(bitmap.getWidth() * 3 - bitmap.getHeight() * 4) <= 4;
    }

    @Test
    public void searchWithNoMatchShowsTheEmptyState() throws Exception {
        search("bicycle");
        AppRun.waitForText("No products found for \"bicycle\"");
    }

    /** The first product found, opened from the results. */
    private Activity firstProduct() throws Exception {
        // Waits for the first product's text before clicking, because the result rows are only
        // there once the search has answered.
        EcerAppSearchActivity search = search("led panel");
        AppRun.waitForText("LED Panel Light 1\n");
        RecyclerView results = search.findViewById(R.id.search_list);
        results.getChildAt(1).performClick();
        Activity detail = app.follow(search);
        // The detail screen counts as loaded once its "View more details" control shows.
        AppRun.waitForText("View more details");
        return detail;
    }

    @Test
    public void productDetailShowsItsAttributesAndItsSupplier() throws Exception {
        Activity detail = firstProduct();
        // The supplier's name set up in products() must show on the detail screen; the full screen
        // text is the failure message.
        assertTrue(Screens.text(), Screens.text().contains("Shenzhen Bright Lighting"));
        detail.findViewById(R.id.view_more).performClick();
        app.follow(detail);
        Screens.withText("Color:");
        Screens.withText("White");

        // The company screen is started from the detail screen, not from the attributes screen
        // opened just before.
        detail.findViewById(R.id.view_more_company_info).performClick();
        Activity company = app.follow(detail);
        View certificates = company.findViewById(R.id.certification_list);
        // The certification list shows only after the company data arrives, so the test waits for
        // it before scrolling to it.
        AppRun.waitFor(() -> certificates.getVisibility() == View.VISIBLE);
        Screens.scrollTo(certificates);
        Screens.withText("Certifications (1)");
        ((RecyclerView) certificates).getChildAt(0).performClick();
        Intent preview = AppRun.waitForNextActivity(company);
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview receives the one certification picture as its image list.
        assertEquals(1, ((java.util.List<?>) preview.getSerializableExtra("imageList")).size());
    }

    @Test
    public void contactTheSupplierInTwoStepsAfterAShortMessageIsRefused() throws Exception {
        Activity detail = firstProduct();
        detail.findViewById(R.id.contact_now).performClick();
        Activity contact = app.follow(detail);
        Screens.withText("LED Panel Light 1");
        ((EditText) contact.findViewById(R.id.input_message)).setText("Price?");
        contact.findViewById(R.id.next).performClick();
        Screens.withText("Your message must be between 20 and 3000 characters");
        ((EditText) contact.findViewById(R.id.input_message)).setText("Please quote 500 pieces of the 600x600 panel, delivered to Hamburg.");
        ((EditText) contact.findViewById(R.id.input_email)).setText("buyer.example.com");
        contact.findViewById(R.id.next).performClick();
        Screens.withText("Please enter a valid email");
        ((EditText) contact.findViewById(R.id.input_email)).setText("buyer@example.com");
        contact.findViewById(R.id.next).performClick();
        AppRun.waitForText("Tell the supplier more about you");
        ((EditText) contact.findViewById(R.id.input_name)).setText("Anna Berg");
        contact.findViewById(R.id.gender).performClick();
        // Lets the gender menu open before its "Mrs." entry is looked up.
        ShadowLooper.idleMainLooper();
        View mrs = Screens.withText("Mrs.");
        // The "Mrs." text view has no click listener of its own, so the loop climbs to the first
        // ancestor that has one.
        while (!mrs.hasOnClickListeners()) {
            mrs = (View) mrs.getParent(); // the menu's row
        }
        mrs.performClick();
        contact.findViewById(R.id.done).performClick();
        AppRun.waitForText("Your message has been sent to the supplier");
        Map<String, String> sent = app.standIns.ecer.messages.values().iterator().next();
        assertEquals("buyer@example.com", sent.get("email"));
        assertEquals("Anna Berg", sent.get("name"));
        assertEquals("Mrs.", sent.get("gender"));
        assertTrue(sent.get("subject"), sent.get("subject").contains("LED Panel Light 1"));
    }

    @Test
    public void cartProductsGoIntoAQuotationRequestWithAMeetingTimeAndZone() throws Exception {
        EcerAppSearchActivity search = search("led panel");
        AppRun.waitForText("LED Panel Light 1\n");
        RecyclerView results = search.findViewById(R.id.search_list);
        // Adds the first and second products to the cart straight from the result rows, letting
        // the looper run between the two clicks.
        results.getChildAt(1).findViewById(R.id.add_to_cart).performClick();
        ShadowLooper.idleMainLooper();
        results.getChildAt(2).findViewById(R.id.add_to_cart).performClick();
        assertEquals("2", ((TextView) search.findViewById(R.id.cart_count)).getText().toString());
        search.findViewById(R.id.cart_root).performClick();
        ShadowLooper.idleMainLooper();
        // The cart opens with a dialog whose Confirm starts the quotation screen.
        Screens.withText("Confirm").performClick();
        Activity quotation = app.follow(search);

        ((EditText) quotation.findViewById(R.id.input_message)).setText("We need 2000 panels for an office project in Q3, please quote.");
        ((EditText) quotation.findViewById(R.id.input_email)).setText("buyer@example.com");
        // Ticking the meeting box makes the time and time-zone fields usable; each opens a picker
        // that is confirmed or chosen from below.
        quotation.findViewById(R.id.need_meeting).performClick();
        quotation.findViewById(R.id.input_meet_time).performClick();
        ShadowLooper.idleMainLooper();
        Screens.withText("Confirm").performClick();
        quotation.findViewById(R.id.input_time_zone).performClick();
        ShadowLooper.idleMainLooper();
        Screens.withText("UTC-11").performClick();
        Screens.scrollTo(quotation.findViewById(R.id.submit));
        Screens.withText("Request a meeting").performClick();
        AppRun.waitForText("Your inquiry has been sent");

        Map<String, String> request = app.standIns.ecer.quotations.get(0);
        int cid = company.cid;
        // The two cart products arrive as "cid,pid#cid,pid", each pid being any digits and both
        // under the company's cid.
        assertTrue(request.get("pid"), request.get("pid").matches(cid + ",\\d+#" + cid + ",\\d+"));
        assertEquals("UTC-11", request.get("utcname"));
        assertEquals(((TextView) quotation.findViewById(R.id.input_meet_time)).getText() + ":00", request.get("meetingdate"));
        assertEquals("1", request.get("match_meeting"));
    }

    @Test
    public void proxySettingsAreSavedOnlyWithANumericPort() throws Exception {
        MainActivity home = app.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("nickName", "Guest Lee"));
        // A long click on the search entry opens the proxy dialog instead of the search.
        home.findViewById(R.id.ecer_app_search).performLongClick();
        ShadowLooper.idleMainLooper();
        // The root view of the dialog's Confirm button is searched for the address and port
        // inputs.
        View dialog = Screens.withText("Confirm").getRootView();
        ((EditText) dialog.findViewById(R.id.input_ip)).setText("proxy.example");
        ((EditText) dialog.findViewById(R.id.input_port)).setText("port");
        Screens.withText("Confirm").performClick();
        ShadowLooper.idleMainLooper();
        // A port of "port" is not a number, so nothing is saved and the proxy address stays empty.
        assertEquals("", EcerAppRequestTools.getProxyIP());

        home.findViewById(R.id.ecer_app_search).performLongClick();
        ShadowLooper.idleMainLooper();
        dialog = Screens.withText("Confirm").getRootView();
        ((EditText) dialog.findViewById(R.id.input_ip)).setText("proxy.example");
        ((EditText) dialog.findViewById(R.id.input_port)).setText("3128");
        Screens.withText("Confirm").performClick();
        ShadowLooper.idleMainLooper();
        // With the numeric port 3128 both the address and the port are saved.
        assertEquals("proxy.example", EcerAppRequestTools.getProxyIP());
        assertEquals("3128", EcerAppRequestTools.getProxyPort());
    }
}
