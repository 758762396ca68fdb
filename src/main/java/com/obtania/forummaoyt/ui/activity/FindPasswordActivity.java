/*
 * First step of password recovery: the user types an eleven-digit phone number, which the field
 * reformats while typing into groups of three, four and four digits. The next button is enabled
 * only while exactly eleven non-space characters are present, and it passes the digits without
 * spaces to VerifyCodeActivity. A successful result from that screen is passed back to this
 * activity's caller as RESULT_OK, while back navigation returns RESULT_CANCELED.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtania.forummaoyt.R;

public class FindPasswordActivity extends ParentActivity {
    private ImageView backIv;
    private EditText telEt;
    private LinearLayout clearLayout;
    private Button saveBt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
        findViews();
        initViews();
    }

    /**
     * 查找控件
     */
    private void findViews() {
        backIv = (ImageView) findViewById(R.id.back);
        telEt = (EditText) findViewById(R.id.account_et);
        clearLayout = (LinearLayout) findViewById(R.id.clear_layout);
        saveBt = (Button) findViewById(R.id.next_bt);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        saveBt.setClickable(false);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        telEt.setFocusable(true);
        telEt.setFocusableInTouchMode(true);
        telEt.requestFocus();
        // The soft keyboard is forced open so the focused number field can be typed into at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        telEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.length() == 0)
                    return;
                // Rebuilds the text with spaces only at indexes 3 and 8: other spaces are dropped,
                // and a space is inserted before the fourth and ninth kept characters. Typing 1234
                // gives "123 4", and eleven digits 12345678901 give "123 4567 8901". Calling
                // setText re-enters this method, but the second pass already matches, which ends
                // the recursion.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < s.length(); i++) {
                    if (i != 3 && i != 8 && s.charAt(i) == ' ') {
                        continue;
                    } else {
                        sb.append(s.charAt(i));
                        if ((sb.length() == 4 || sb.length() == 9)
                                && sb.charAt(sb.length() - 1) != ' ') {
                            sb.insert(sb.length() - 1, ' ');
                        }
                    }
                }
                if (!sb.toString().equals(s.toString())) {
                    // Cursor placement after the rewrite is normally just after the changed
                    // character at start. If a space now sits at start, an insertion steps past it
                    // and a deletion steps back before it; deleting a digit otherwise moves one
                    // back. Typing the fourth digit of 1234 has start 3, sb holds a space at index
                    // 3 and before is 0, so the cursor goes to 5, after the new digit.
                    int index = start + 1;

                    if (sb.charAt(start) == ' ') {
                        if (before == 0) {
                            index++;
                        } else {
                            index--;
                        }
                    } else {
                        if (before == 1) {
                            index--;
                        }
                    }

                    telEt.setText(sb.toString());
                    telEt.setSelection(index);
                }

                // Spaces are stripped before counting, so the button follows the digit count
                // alone.
                if (telEt.getText().toString().replace(" ", "").length() == 11) {
                    saveBt.setEnabled(true);
                } else {
                    saveBt.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear control is shown whenever the field holds any text.
                if (!"".equals(telEt.getText().toString())) {
                    clearLayout.setVisibility(View.VISIBLE);
                } else {
                    clearLayout.setVisibility(View.GONE);
                }
            }
        });

        //设置清除内容按钮
        clearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearLayout.setVisibility(View.GONE);
                saveBt.setEnabled(false);
                telEt.setText("");
            }
        });

        // The button starts disabled until the watcher counts eleven digits.
        saveBt.setEnabled(false);
        saveBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces added for display are removed before the number is passed on, together
                // with the flag value "findpassword".
                String tel = telEt.getText().toString().replace(" ", "");
                Intent intent = new Intent(FindPasswordActivity.this, VerifyCodeActivity.class);
                intent.putExtra("flag", "findpassword");
                intent.putExtra("telnumber", tel);
                startActivityForResult(intent, 3000);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result is forwarded, without checking requestCode, and closes this screen so the
        // caller sees success.
        if (resultCode == RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reports cancellation to the caller before the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
