/*
 * Base activity lifecycle: onCreate sets the subclass layout, binds views, then stores mActivity
 * before initView runs, so initView can use both.
 */
package com.zero.credit;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

public abstract class BaseActivity extends AppCompatActivity {

    protected Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before ButterKnife.bind, which looks views up in the content just set.
        setContentView(setContentLayout());
        ButterKnife.bind(this);
        mActivity = this;
        initView();
    }

    /*
     * 页面的布局
     */
    protected abstract int setContentLayout();

    protected abstract void initView();

    /*
     * 释放页面持有的资源，子类按需重写
     */
    public void destroy() {
    }
}
