package com.obtania.forummaoyt.ecerim.ui;

import android.text.InputType;

/**
 * 按手机号查找: AddByEmailActivity's screen for a phone number. Started by AddContactActivity for
 * result 2000 and ends with 2001 once a found member is opened. Spaces, dashes and a leading "+"
 * are dropped before the lookup, so "+86 138-0000-0000" is searched as "8613800000000".
 */
public class AddByPhoneActivity extends AddByEmailActivity {

    @Override
    protected String getTitleText() {
        return "按手机号查找";
    }

    @Override
    protected String getHintText() {
        return "请输入手机号";
    }

    @Override
    protected String getInvalidText() {
        return "请输入正确的手机号";
    }

    @Override
    protected int getKeyInputType() {
        return InputType.TYPE_CLASS_PHONE;
    }

    /**
     * 5 to 20 digits once the separators are dropped.
     */
    @Override
    protected boolean isValidKey(String key) {
        return normalizeKey(key).matches("\\d{5,20}");
    }

    @Override
    protected String normalizeKey(String key) {
        return key.replace("+", "").replace("-", "").replace(" ", "");
    }
}
