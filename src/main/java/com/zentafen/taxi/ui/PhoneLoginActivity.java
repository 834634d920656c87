package com.zentafen.taxi.ui;

/* skeleton, to be completed */
public class PhoneLoginActivity extends BaseActivity {
}
