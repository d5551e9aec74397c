// Stand-in for com.flyco.dialog:FlycoDialog_Lib (not served by the registry): only the members this app calls.
package com.flyco.dialog.listener;

/** 弹框按钮点击 */
public interface OnBtnClickL {
    void onBtnClick();
}
