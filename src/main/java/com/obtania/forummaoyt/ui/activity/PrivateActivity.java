package com.obtania.forummaoyt.ui.activity;

import com.obtania.forummaoyt.meet.other.WebActivity;

/**
 * A web page with a fixed title: the agreements, the privacy policy, the help page and product
 * links of the chat. Callers pass the extras "address" (the URL) and "lable" (the title bar text;
 * an empty one lets the page's own title show). The page itself is meet.other.WebActivity, which
 * reads these two extras; this name stays because the callers start it by name.
 */
public class PrivateActivity extends WebActivity {
}
