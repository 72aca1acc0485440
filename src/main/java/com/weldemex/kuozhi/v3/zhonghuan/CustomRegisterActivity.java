/*
 * Registration screen that puts a phone or email registration fragment into one container, based
 * on a register type. Because getRegisterType returns PHONE_ONLY, loadFragment adds the phone
 * fragment with the intent's phone number and ID card as arguments and hides the switch tip. The
 * tip's listener swaps between the two fragments, reusing instances once created. Activity results
 * are forwarded to the phone fragment.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.ui.base.ActionBarBaseActivity;

public class CustomRegisterActivity extends ActionBarBaseActivity {

    /**
     * Register types chosen by getRegisterType; they decide which fragment loads and whether
     * switching is offered.
     */
    public static final int EMAIL_ONLY = 1001;
    public static final int PHONE_ONLY = 1002;
    public static final int EMAIL_AND_PHONE = 1003;

    private String mPhoneNumber = "";
    private String mIdCard = "";

    private TextView tvSwitchTip;
    /**
     * Switches to email when the phone fragment is showing, and to phone otherwise, creating each
     * fragment on first use. The tip text always names the form the next tap would show.
     */
    private View.OnClickListener switchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (phoneRegisterFragment != null && phoneRegisterFragment.isVisible()) {
                if (emailRegisterFragment == null) {
                    emailRegisterFragment = new EmailRegisterFragment();
                }
                tvSwitchTip.setText("点击使用手机注册");
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.custom_register_container, emailRegisterFragment).commit();
            } else {
                if (phoneRegisterFragment == null) {
                    phoneRegisterFragment = new PhoneRegisterFragment();
                }
                tvSwitchTip.setText("点击使用邮箱注册");
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.custom_register_container, phoneRegisterFragment).commit();
            }
        }
    };

    EmailRegisterFragment emailRegisterFragment;
    PhoneRegisterFragment phoneRegisterFragment;

    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_register_activity);
        setBackMode("返回", "注册");

        tvSwitchTip = findViewById(R.id.custom_register_switch_tip);
        tvSwitchTip.setOnClickListener(switchListener);

        mFragmentManager = getSupportFragmentManager();
        // This transaction is opened here and committed once inside loadFragment. It stays
        // uncommitted when the saved state is restored.
        mFragmentTransaction = mFragmentManager.beginTransaction();

        Intent intent = getIntent();
        mPhoneNumber = intent.getStringExtra("phoneNumber");
        mIdCard = intent.getStringExtra("idcard");

        // Fragments are added only on a fresh start; after recreation the fragment manager has
        // already restored the container's fragment.
        if (savedInstanceState == null) {
            loadFragment();
        } else {
            // After recreation, only the phone reference is restored from the container, by
            // casting the fragment found there.
            phoneRegisterFragment = (PhoneRegisterFragment) mFragmentManager.findFragmentById(R.id.custom_register_container);
        }
    }

    private void loadFragment() {
        int registerType = getRegisterType();
        switch (registerType) {
            case EMAIL_ONLY:
                emailRegisterFragment = new EmailRegisterFragment();
                mFragmentTransaction.add(R.id.custom_register_container, emailRegisterFragment);
                mFragmentTransaction.commit();
                tvSwitchTip.setVisibility(View.GONE);
                break;
            case PHONE_ONLY:
                phoneRegisterFragment = new PhoneRegisterFragment();
                Bundle bundle = new Bundle();
                bundle.putString("phoneNumber", mPhoneNumber);
                bundle.putString("idcard", mIdCard);
                phoneRegisterFragment.setArguments(bundle);
                mFragmentTransaction.add(R.id.custom_register_container, phoneRegisterFragment);
                mFragmentTransaction.commit();
                tvSwitchTip.setVisibility(View.GONE);
                break;
            case EMAIL_AND_PHONE:
                phoneRegisterFragment = new PhoneRegisterFragment();
                mFragmentTransaction.add(R.id.custom_register_container, phoneRegisterFragment);
                mFragmentTransaction.commit();
                tvSwitchTip.setVisibility(View.VISIBLE);
                tvSwitchTip.setText("点击使用邮箱注册");
                break;

            default:
                break;
        }
    }

    /**
     * Fixed at PHONE_ONLY, so the email-only and combined branches of loadFragment are not reached
     * from the code in this file.
     */
    private int getRegisterType() {
        return PHONE_ONLY;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the phone fragment, whatever the request code.
        phoneRegisterFragment.onActivityResult(requestCode, resultCode, data);
    }

}
