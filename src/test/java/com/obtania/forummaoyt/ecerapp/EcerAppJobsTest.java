package com.obtania.forummaoyt.ecerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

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

import stubs.server.EcerStandIn;

/** The product search reached from the meeting app's home: search, details, company, contact, quotation. */
@RunWith(RobolectricTestRunner.class)
public class EcerAppJobsTest {

    @Rule
    public final AppRun app = new AppRun();

    private EcerStandIn.Company company;

    @Before
    public void products() {
        company = app.standIns.ecer.addCompany("Shenzhen Bright Lighting", "brightlight");
        for (int i = 1; i <= 12; i++) {
            app.standIns.ecer.addProduct(company, "LED Panel Light " + i, "US$" + (10 + i));
        }
    }

    /** The meeting home's search entry, and a search typed and sent there. */
    private EcerAppSearchActivity search(String keyword) throws Exception {
        MainActivity home = app.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("nickName", "Guest Lee"));
        home.findViewById(R.id.ecer_app_search).performClick();
        EcerAppSearchActivity search = (EcerAppSearchActivity) app.follow(home);
        ((EditText) search.findViewById(R.id.ecer_app_search_input)).setText(keyword);
        search.findViewById(R.id.ecer_app_do_search).performClick();
        return search;
    }

    @Test
    public void searchListsMatchingProductsAndKeepsTheKeyword() throws Exception {
        EcerAppSearchActivity search = search("led panel");
        AppRun.waitForText("12 products found for \"led panel\"");
        AppRun.waitForText("LED Panel Light 1\n");
        search.findViewById(R.id.ecer_app_clear_search_input).performClick();
        Screens.withText("Search history");
        Screens.withText("led panel");
    }

    @Test
    public void searchWithNoMatchShowsTheEmptyState() throws Exception {
        search("bicycle");
        AppRun.waitForText("No products found for \"bicycle\"");
    }
}
